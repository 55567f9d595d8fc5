/*
 * Exercises the Unity-facing calls of ThreePlusAuthenManager: login, getProfile and logout. Each
 * call answers with messages read back from the Unity log tag as object.Method(message). login()
 * takes the sign-in Intent that GameActivity recorded and hands it to redirectWithCode, with a
 * function that turns a code challenge into a code. It then waits for the first Unity message, and
 * loginJson strips its OnLoginSuccess wrapper. Messages pile up in order within a test, so
 * awaitUnity(n) waits for the n-th.
 */
package com.example.threeplusconnectlib

import android.app.Activity
import android.content.Intent
import com.seltelor.ch3plussso.Ch3PlusSSOManager
import com.seltelor.ch3plussso.SignInStandIn
import com.seltelor.ch3plussso.awaitMain
import com.seltelor.ch3plussso.SignInStandIn.redirectWithCode
import com.seltelor.ch3plussso.networking.model.AuthenticationModel.AuthenResponse
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Unity's calls, answered through UnityPlayer.UnitySendMessage, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner::class)
class ThreePlusAuthenManagerTest {
    /** The game's activity; ThreePlusAuthenManager keeps the first one that it sees, as in the game. */
    class GameActivity : Activity() {
        val started = ArrayList<Intent>()
        /**
         * Recording instead of launching lets the test hand the sign-in Intent to redirectWithCode
         * itself.
         */
        override fun startActivity(intent: Intent) { started.add(intent) }
    }

    @Before
    fun setUp() {
        // Reading SignInStandIn.server makes sure it is set up before init and the first request.
        SignInStandIn.server
        if (UnityPlayer.currentActivity == null) {
            UnityPlayer.currentActivity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        }
        ThreePlusAuthenManager.init(SignInStandIn.CLIENT_ID, SignInStandIn.CLIENT_SECRET, true)
    }

    /** What the game objects received, as "object.Method(message)". */
    private fun unity() = ShadowLog.getLogsForTag("Unity").map { it.msg }

    private fun awaitUnity(count: Int): String {
        awaitMain { unity().size >= count }
        return unity()[count - 1]
    }

    /**
     * The default makes the server issue a valid code for the challenge; a test passes its own
     * function to get a code the server rejects.
     */
    private fun login(codeFor: (String) -> String = SignInStandIn.server::authorize): String {
        ThreePlusAuthenManager.login("Player")
        // removeLast takes the Intent this login just started, so Intents recorded by earlier
        // logins on the same activity are left alone.
        redirectWithCode((ThreePlusAuthenManager.applicationContext as GameActivity).started.removeLast(), codeFor)
        return awaitUnity(1)
    }

    private fun loginJson(message: String) = JSONObject(message.removeSurrounding("Player.OnLoginSuccess(", ")"))

    private fun accessToken() = loginJson(login()).getString("accessToken")

    @Test
    fun initShowsInitAndInitialisesTheSignIn() {
        assertEquals("Init", ShadowToast.getTextOfLatestToast())
        assertTrue(Ch3PlusSSOManager.getInstance().isDebugMode)
    }

    @Test
    fun loginSendsTheServersTokensToUnity() {
        val json = loginJson(login())
        assertEquals(setOf("accessToken", "refreshToken"), json.keys().asSequence().toSet())
    }

    @Test
    fun loginSuccessKeepsQuotesAndBackslashesOfTheTokens() {
        ThreePlusAuthenManager.login("Player")
        // Calling the listener directly skips the network, so the tokens can contain a quote and a
        // backslash; reading them back through JSONObject shows they survived intact.
        Ch3PlusSSOManager.getInstance().onLoginListener
            .onLoginSuccess(AuthenResponse("a\"b\\c", "Bearer", "3600", "r\"\\", "2026-12-12T00:00:00Z"))

        val json = loginJson(unity().single())
        assertEquals("a\"b\\c", json.getString("accessToken"))
        assertEquals("r\"\\", json.getString("refreshToken"))
    }

    @Test
    fun failedLoginSendsOnLoginFailed() {
        assertEquals("Player.OnLoginFailed()", login { "forged-code" })
    }

    @Test
    fun getProfileSendsTheUsersFieldsToUnity() {
        ThreePlusAuthenManager.getProfile(accessToken(), "Player")

        val json = JSONObject(awaitUnity(2).removeSurrounding("Player.OnGetProfileSuccess(", ")"))
        assertEquals("42", json.getString("id"))
        assertEquals("ann@example.com", json.getString("email"))
        assertEquals("Lee", json.getString("lastname"))
        // A field the profile lacks arrives as an empty string rather than being left out.
        assertEquals("", json.getString("tel"))
    }

    @Test
    fun getProfileSendsNothingForAnUnknownOrLoggedOutTokenOrNoToken() {
        val token = accessToken()
        ThreePlusAuthenManager.logout(token, "Player")
        awaitUnity(2)
        // A null token, an unknown token and a logged-out token are tried in turn; none of them
        // should add a Unity message.
        ThreePlusAuthenManager.getProfile(null, "Player")
        ThreePlusAuthenManager.getProfile("unknown-token", "Player")
        ThreePlusAuthenManager.getProfile(token, "Player")

        awaitMain { ShadowToast.getTextOfLatestToast() == "Get profile logged out" }
        // The logged-out toast shows the last call was answered; a further 500 ms gives any late
        // message time to arrive. The count should stay at 2: the login and the logout.
        val settled = System.currentTimeMillis() + 500
        awaitMain { System.currentTimeMillis() > settled }
        assertEquals(2, unity().size)
    }

    @Test
    fun logoutSendsOnLogOut() {
        ThreePlusAuthenManager.logout(accessToken(), "Player")
        assertEquals("Player.OnLogOut()", awaitUnity(2))
    }
}
