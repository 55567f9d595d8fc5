package com.seltelor.ch3plussso

import android.net.Uri
import android.webkit.CookieManager
import com.seltelor.ch3plussso.SignInStandIn.redirectWithCode
import com.seltelor.ch3plussso.networking.model.AuthenticationModel.AuthenResponse
import com.seltelor.ch3plussso.networking.model.UserProfileModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Ch3PlusSSOManagerTest {
    private val manager = Ch3PlusSSOManager.getInstance()
    private val app = RuntimeEnvironment.getApplication()

    private class Login : Ch3PlusSSOManager.OnLoginListener {
        var result: Any? = null
        override fun onLoginSuccess(response: AuthenResponse?) { result = response }
        override fun onLoginFail() { result = "fail" }
    }

    private class Profile : Ch3PlusSSOManager.OnProfileListener {
        var result: Any? = null
        override fun onGetProfileSuccess(response: UserProfileModel?) { result = response }
        override fun onGetProfileLoggedOut() { result = "logged out" }
        override fun onGetProfileUnAuthorized() { result = "unauthorized" }
        override fun onGetProfileFail() { result = "fail" }
    }

    @Before
    fun setUp() {
        SignInStandIn.server
        manager.init(app, SignInStandIn.CLIENT_ID, SignInStandIn.CLIENT_SECRET, false)
    }

    /**
     * Returns the AuthenResponse or "fail". codeFor turns the page's code challenge into the code
     * sent back. By default that is a code the server really issued for that challenge, so a test
     * can swap in a forged one.
     */
    private fun login(codeFor: (String) -> String = SignInStandIn.server::authorize): Any? {
        val listener = Login()
        manager.login(listener)
        redirectWithCode(shadowOf(app).nextStartedActivity, codeFor)
        awaitMain { listener.result != null }
        return listener.result
    }

    /**
     * A failed login makes this cast throw, which fails the calling test at this point.
     */
    private fun tokens() = login() as AuthenResponse

    private fun profile(token: String): Any? {
        val listener = Profile()
        manager.getProfile(token, listener)
        awaitMain { listener.result != null }
        return listener.result
    }

    @Test
    fun loginShowsThePkceSignInPageAndEndsWithTheServersTokens() {
        val listener = Login()
        manager.login(listener)
        val page = redirectWithCode(shadowOf(app).nextStartedActivity)

        val webView = SignInStandIn.webViewOf(page)
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl)
        // Only the scheme and host are compared, so the page's path does not affect this check.
        assertEquals(Constants.WEBVIEW_URL_PROD, "${url.scheme}://${url.host}")
        assertEquals(SignInStandIn.CLIENT_ID, url.getQueryParameter("client_id"))
        assertEquals("code", url.getQueryParameter("response_type"))
        assertEquals("S256", url.getQueryParameter("code_challenge_method"))
        awaitMain { listener.result != null }
        assertEquals("Bearer", (listener.result as AuthenResponse).token_type)
        assertTrue(page.isFinishing)
    }

    @Test
    fun loginWithACodeTheServerNeverIssuedFails() {
        // The server never stored this code through authorize, so the token exchange is refused
        // and onLoginFail runs.
        assertEquals("fail", login { "forged-code" })
    }

    @Test
    fun getProfileGivesTheUserOfAKnownTokenOnly() {
        assertEquals(SignInStandIn.user, profile(tokens().access_token))
        assertEquals("unauthorized", profile("unknown-token"))
    }

    @Test
    fun refreshTokenGivesANewPairAndRefusesAnUnknownToken() {
        val first = tokens()
        // a manager that never got a profile
        val manager = Ch3PlusSSOManager().apply { init(app, SignInStandIn.CLIENT_ID, SignInStandIn.CLIENT_SECRET, false) }
        var refreshed: Any? = null
        val listener = object : Ch3PlusSSOManager.OnRefreshTokenListener {
            override fun onRefreshTokenSuccess(tokenResponse: AuthenResponse?) { refreshed = tokenResponse }
            override fun onRefreshTokenFail() { refreshed = "fail" }
        }

        manager.refreshToken(first.refresh_token, listener)
        awaitMain { refreshed != null }
        val second = refreshed as AuthenResponse
        assertNotEquals(first.access_token, second.access_token)
        assertEquals(SignInStandIn.user, profile(second.access_token))

        // Cleared so that the wait below ends on the second answer, not the first.
        refreshed = null
        manager.refreshToken("unknown-refresh-token", listener)
        awaitMain { refreshed != null }
        assertEquals("fail", refreshed)
    }

    @Test
    fun logoutRevokesTheTokenAndClearsTheCookies() {
        val token = tokens().access_token
        CookieManager.getInstance().setCookie("https://accounts.ssoservice.example", "session=1")
        var result: String? = null
        manager.logout(token, object : Ch3PlusSSOManager.OnLogoutListener {
            override fun onLogoutSuccess() { result = "success" }
        })
        // Checked before awaiting, so logout must clear the cookies synchronously rather than in
        // the server's callback.
        assertFalse(CookieManager.getInstance().hasCookies())
        awaitMain { result != null }
        assertEquals("logged out", profile(token))

        manager.logout("unknown-token", object : Ch3PlusSSOManager.OnLogoutListener {
            override fun onLogoutFail() { result = "fail" }
        })
        // result still holds "success" from the first logout, so the wait tests for "fail" itself
        // rather than for non-null.
        awaitMain { result == "fail" }
    }
}
