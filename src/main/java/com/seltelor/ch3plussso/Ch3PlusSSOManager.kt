/*
 * Runs a single-sign-on flow through one shared instance. init stores the context, client
 * credentials and debug flag, and login and refreshToken later read them, so init must run first.
 * login passes the credentials to WebViewActivity as intent extras. Profile, token refresh and
 * logout calls go through the SSORepository singleton, which reports each result to a callback
 * that this class turns into listener calls. The listeners passed to login, getProfile and logout
 * are also kept in public fields, and logout also wipes WebView cookies.
 */
package com.seltelor.ch3plussso

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import com.seltelor.ch3plussso.networking.GrantTypeRefreshTokenParams
import com.seltelor.ch3plussso.networking.RevokeTokenParams
import com.seltelor.ch3plussso.networking.model.AuthenticationModel
import com.seltelor.ch3plussso.networking.model.UserProfileModel
import com.seltelor.ch3plussso.repository.SSORepository
import java.io.Serializable

open class Ch3PlusSSOManager {
    /**
     * Only init sets these; login and refreshToken read them, and reading them before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var CLIENT_ID: String
    private lateinit var CLIENT_SECRET: String
    lateinit var onLoginListener: OnLoginListener
    lateinit var onProfileListener: OnProfileListener
    lateinit var onLogoutListener: OnLogoutListener
    var isDebugMode: Boolean = false
        private set
    companion object {
        /**
         * Built once with the companion, so every getInstance call returns this same object and
         * shares its state.
         */
        private val instance = Ch3PlusSSOManager()

        fun getInstance(): Ch3PlusSSOManager {
            return instance
        }
    }

    private lateinit var context: Context

    fun init(context: Context, clientId: String, clientSecret: String, debugMode: Boolean) {

        this.context = context
        CLIENT_ID = clientId
        CLIENT_SECRET = clientSecret
        isDebugMode = debugMode
    }

    fun login(onLoginListener: OnLoginListener) {
        this.onLoginListener = onLoginListener
        // FLAG_ACTIVITY_NEW_TASK lets the stored context start the activity even when it is not an
        // Activity, such as an application context.
        context.startActivity(Intent(context, WebViewActivity::class.java).apply {
            putExtra("client_id", CLIENT_ID)
            putExtra("client_secret", CLIENT_SECRET)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
    }

    fun getProfile(accessToken: String, onProfileListener: OnProfileListener) {
        this.onProfileListener = onProfileListener
        SSORepository.getInstance().getProfile(accessToken) { isSuccess, userProfile, errorCode ->
            if (isSuccess) {
                onProfileListener.onGetProfileSuccess(userProfile)
            } else {
                // For example, a failure with code 403 goes to onGetProfileUnAuthorized, 404 goes
                // to onGetProfileLoggedOut, and any other code, such as 500, goes to
                // onGetProfileFail.
                when (errorCode) {
                    403 -> {
                        onProfileListener.onGetProfileUnAuthorized()
                    }
                    404 -> {
                        onProfileListener.onGetProfileLoggedOut()
                    }
                    else -> {
                        onProfileListener.onGetProfileFail()
                    }
                }
            }
        }
    }

    fun refreshToken(refreshToken: String, onRefreshTokenListener: OnRefreshTokenListener) {
        SSORepository.getInstance().refreshToken(
            GrantTypeRefreshTokenParams(
                "refresh_token",
                CLIENT_ID,
                CLIENT_SECRET,
                refreshToken
            )
        ) { isSuccess, response ->
            if (isSuccess) {
                onRefreshTokenListener.onRefreshTokenSuccess(response)
            } else {
                onRefreshTokenListener.onRefreshTokenFail()
            }
        }
    }

    fun logout(accessToken: String, onLogoutListener: OnLogoutListener) {
        this.onLogoutListener = onLogoutListener
        SSORepository.getInstance().revokeToken(RevokeTokenParams(accessToken)) { isSuccess, _ ->
            if (isSuccess) {
                onLogoutListener.onLogoutSuccess()
            } else {
                onLogoutListener.onLogoutFail()
            }
        }
        // Cookies are cleared outside the callback, so they are removed whether revocation
        // succeeds or fails.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    interface OnLoginListener {
        fun onLoginSuccess(response: AuthenticationModel.AuthenResponse?)
        fun onLoginFail()
    }

    interface OnProfileListener : Serializable {
        fun onGetProfileSuccess(response: UserProfileModel?)
        fun onGetProfileLoggedOut()
        fun onGetProfileUnAuthorized()
        fun onGetProfileFail()
    }

    interface OnRefreshTokenListener : Serializable {
        fun onRefreshTokenSuccess(tokenResponse: AuthenticationModel.AuthenResponse?)
        fun onRefreshTokenFail()
    }

    interface OnLogoutListener : Serializable {
        /**
         * Empty default bodies let an implementer override only the outcome it cares about.
         */
        fun onLogoutSuccess() {}
        fun onLogoutFail() {}
    }
}
