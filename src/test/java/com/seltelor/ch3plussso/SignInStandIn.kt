package com.seltelor.ch3plussso

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.seltelor.ch3plussso.networking.model.UserProfileModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import signin.SignInServer

/**
 * Runs the main looper, where Retrofit posts its callbacks, until done() holds. Outside
 * SignInStandIn, so that waiting starts no server.
 */
fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Fails the test with this message rather than letting it hang.
        check(System.currentTimeMillis() < deadline) { "no answer in 10 s" }
        // The sleep gives the network thread time, and idle then runs whatever it posted.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The sign-in server's stand-in for a test class (each runs in its own JVM): ApiClient keeps the
 * first base URL that it reads, so the setting is made before any call.
 */
object SignInStandIn {
    const val CLIENT_ID = "game-client"
    const val CLIENT_SECRET = "game-secret"
    val user = UserProfileModel(id = "42", email = "ann@example.com", name = "Ann", lastname = "Lee", sex = "F")
    val server = SignInServer(CLIENT_ID, CLIENT_SECRET, user)

    init {
        System.setProperty("sso.base_url", server.start())
    }

    fun webViewOf(activity: WebViewActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Opens the WebViewActivity that login started and plays the sign-in page: the code that
     * codeFor gives for the page's challenge comes back in the redirect.
     */
    fun redirectWithCode(started: Intent, codeFor: (String) -> String = server::authorize): WebViewActivity {
        // setup() runs the activity up to resumed, so its WebView has loaded the sign-in URL.
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        val webView = webViewOf(activity)
        // !! fails here when the page was opened without a challenge.
        val challenge = Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("code_challenge")!!
        // Fed straight to the activity's WebViewClient, as the page's redirect would be.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://game.example/done?code=" + codeFor(challenge))
        return activity
    }
}
