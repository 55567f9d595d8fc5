/*
 * Bridges a Unity game to the Ch3Plus SSO library. Unity calls the companion functions, and each
 * one forwards to Ch3PlusSSOManager with a listener. The listener shows a Toast and reports back
 * through UnityPlayer.UnitySendMessage to the GameObject named by objectName. Results travel as
 * JSON strings built with JSONObject, and failures as empty strings. All calls share
 * applicationContext, taken from UnityPlayer.currentActivity, and the onUnity flag that gates most
 * of the sends.
 */
package com.example.threeplusconnectlib

import android.widget.Toast
import com.seltelor.ch3plussso.Ch3PlusSSOManager
import com.seltelor.ch3plussso.networking.model.AuthenticationModel
import com.seltelor.ch3plussso.networking.model.UserProfileModel
import com.unity3d.player.UnityPlayer
import org.json.JSONObject

class ThreePlusAuthenManager {
    companion object {
        /**
         * Read once, when the companion object is initialized, so every Toast and the SSO init use
         * this same activity.
         */
        val applicationContext = UnityPlayer.currentActivity

        /**
         * Checked through getOnUnity before most UnitySendMessage calls; when it is false, those
         * sends are skipped and only the Toasts remain.
         */
        private var onUnity = true

        fun getOnUnity(): Boolean {
            return onUnity
        }

        fun init(clientID: String, clientSecret: String, debugMode: Boolean) {
            initWithAppContext(clientID, clientSecret, debugMode)
        }

        fun initWithAppContext( clientID: String, clientSecret: String, debugMode: Boolean) {
            Toast.makeText(applicationContext, "Init", Toast.LENGTH_SHORT).show()
            // Hands the shared activity and the client credentials to the SSO manager singleton,
            // passing debugMode through unchanged.
            Ch3PlusSSOManager.getInstance().init(applicationContext, clientID, clientSecret, debugMode)
        }

    fun login(objectName: String) {

        Ch3PlusSSOManager.getInstance().login(object : Ch3PlusSSOManager.OnLoginListener {
        override fun onLoginSuccess(response: AuthenticationModel.AuthenResponse?) {
            Toast.makeText(applicationContext, "Login success", Toast.LENGTH_SHORT).show()
            // Unity receives one string such as {"accessToken":"abc","refreshToken":"def"}, with
            // any quotes inside the tokens escaped by JSONObject.
            val json = JSONObject()
                .put("accessToken", response!!.access_token)
                .put("refreshToken", response.refresh_token)
            if (getOnUnity()) {
                UnityPlayer
                    .UnitySendMessage(objectName, "OnLoginSuccess", json.toString())
            }
        }

        override fun onLoginFail() {
            Toast.makeText(applicationContext, "Login fail", Toast.LENGTH_SHORT).show()
            // Failure sends OnLoginFailed with an empty message and does not consult getOnUnity.
            UnityPlayer.UnitySendMessage(objectName, "OnLoginFailed", "")
        }
    })
}

        fun getProfile(accessToken: String?, objectName: String) {
            // A null token makes this call a no-op: no request, no Toast and no message to Unity.
            if (accessToken != null) {
                Ch3PlusSSOManager.getInstance()
                    .getProfile(accessToken, object : Ch3PlusSSOManager.OnProfileListener {
                        override fun onGetProfileSuccess(response: UserProfileModel?) {
                            Toast.makeText(applicationContext, "Get profile success \n" + response!!.name
                                , Toast.LENGTH_SHORT
                            ).show()
                            // Values are put one by one so that quotes or backslashes in them stay escaped
                            val json = JSONObject()
                                .put("id", response.id.toString())
                                .put("email", response.email.toString())
                                .put("name", response.name.toString())
                                .put("lastname", response.lastname.toString())
                                .put("birthdate", response.birthdate.toString())
                                .put("sex", response.sex.toString())
                                .put("tel", response.tel.toString())
                                .put("created_at", response.created_at.toString())
                                .put("client_id", response.client_id.toString())
                                .put("user_status", response.user_status.toString())
                                .put("source", response.source.toString())
                            // Every field went through toString(), so a null one arrives as the
                            // text "null" (for example "tel":"null") rather than as a JSON null.
                            if (getOnUnity()) {
                                UnityPlayer.UnitySendMessage(objectName, "OnGetProfileSuccess", json.toString())
                            }
                        }

                        override fun onGetProfileFail() {
                            Toast.makeText(applicationContext, "Get profile fail", Toast.LENGTH_SHORT).show()
                            if (getOnUnity()) {
                                UnityPlayer.UnitySendMessage(objectName, "OnGetProfileFailed", "")
                            }
                        }

                        // The logged-out case only shows a Toast, and Unity gets no message.
                        override fun onGetProfileLoggedOut() {
                            Toast.makeText(applicationContext, "Get profile logged out", Toast.LENGTH_SHORT).show()
                        }

                        override fun onGetProfileUnAuthorized() {
                        }
                    })
            }
        }
        /**
         * Only success is reported, as OnLogOut with an empty message; with a null token nothing
         * happens.
         */
        fun logout(accessToken: String?, objectName: String) {
            if (accessToken != null) {
                Ch3PlusSSOManager.getInstance()
                    .logout(accessToken, object : Ch3PlusSSOManager.OnLogoutListener {
                        override fun onLogoutSuccess() {
                            if (getOnUnity()) {
                                UnityPlayer.UnitySendMessage(objectName, "OnLogOut", "")
                            }
                        }
                    })
            }
        }

    }

}
