/*
 * Runs the authorization-code sign-in with PKCE in a WebView. onCreate makes a random verifier and
 * its SHA-256 challenge, then loads the staging or production page with the client id and the
 * challenge. It also watches each navigation for a code parameter. requestToken exchanges that
 * code, together with the same verifier and the client secret, and reports the outcome to the
 * login listener held by Ch3PlusSSOManager before finishing. Because codeVerifier is made once per
 * onCreate, the exchange only matches the page loaded by the same instance.
 */
package com.seltelor.ch3plussso

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import com.seltelor.ch3plussso.networking.GrantTypeAuthorizationParams
import com.seltelor.ch3plussso.networking.model.AuthenticationModel
import com.seltelor.ch3plussso.viewmodel.SSOViewModel
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Shows the sign-in page with a PKCE challenge (RFC 7636, S256); the redirect that carries the
 * authorization code is exchanged for tokens and handed to Ch3PlusSSOManager's login listener.
 */
class WebViewActivity : Activity() {
    private lateinit var clientId: String
    private lateinit var clientSecret: String
    private lateinit var codeVerifier: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings instead of failing, so the page still loads, with an
        // empty client_id.
        clientId = intent.getStringExtra("client_id") ?: ""
        clientSecret = intent.getStringExtra("client_secret") ?: ""
        // 32 random bytes encode to a 43-character unpadded base64url verifier, inside the 43 to
        // 128 characters PKCE allows.
        codeVerifier = base64Url(ByteArray(32).also { SecureRandom().nextBytes(it) })
        // The challenge is the base64url SHA-256 digest of the verifier's ASCII bytes; the 32-byte
        // digest is also 43 characters.
        val codeChallenge = base64Url(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()))

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.userAgentString = Constants.USER_AGENT
        webView.webViewClient = object : WebViewClient() {
            // API 21 calls only this overload; newer WebViews reach it through the request overload.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A navigation without a code query parameter returns false and loads normally;
                // one with a code is consumed here and never shown.
                val code = Uri.parse(url).getQueryParameter("code") ?: return false
                requestToken(code)
                return true
            }
        }
        setContentView(webView)

        // isDebugMode is set by the manager's init; true selects the staging page.
        val pageUrl = if (Ch3PlusSSOManager.getInstance().isDebugMode) {
            Constants.WEBVIEW_URL_STAGING
        } else {
            Constants.WEBVIEW_URL_PROD
        }
        webView.loadUrl(Uri.parse(pageUrl).buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("code_challenge", codeChallenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build().toString())
    }

    private fun requestToken(code: String) {
        val params = GrantTypeAuthorizationParams(clientId, code, codeVerifier, clientSecret, Constants.GRANT_TYPE)
        // A plain Activity is no LifecycleOwner, so the result is observed with observeForever.
        SSOViewModel().callGrantTypeAuthorization(params).observeForever { response ->
            when (response.status) {
                Status.SUCCESS -> {
                    Ch3PlusSSOManager.getInstance().onLoginListener
                        .onLoginSuccess(response.data as AuthenticationModel.AuthenResponse?)
                    finish()
                }
                Status.ERROR -> {
                    Ch3PlusSSOManager.getInstance().onLoginListener.onLoginFail()
                    finish()
                }
                // LOADING is ignored, so the activity stays open until SUCCESS or ERROR finishes
                // it.
                Status.LOADING -> {}
            }
        }
    }

    /**
     * URL_SAFE swaps + and / for - and _, NO_PADDING drops '=', and NO_WRAP keeps the value on one
     * line, as a value sent in a URL needs.
     */
    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
