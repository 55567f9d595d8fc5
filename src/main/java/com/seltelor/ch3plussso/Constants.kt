/*
 * Holds compile-time settings: production and staging API and web-view hosts, the
 * authorization-code grant type, a request timeout and an iPhone Safari user-agent string.
 */
package com.seltelor.ch3plussso

class Constants {
    companion object {
        /**
         * In seconds: ApiClient applies it to each phase of a call.
         */
        const val REQUEST_TIMEOUT_DURATION = 10
        /**
         * Standard OAuth grant for exchanging a code; refreshToken instead sends the literal
         * refresh_token.
         */
        const val GRANT_TYPE = "authorization_code"
        const val BASE_URL_PROD = "https://api-sso.ssoservice.example"
        const val WEBVIEW_URL_PROD = "https://accounts.ssoservice.example"

        const val BASE_URL_STAGING = "https://api-sso-staging.ssoservice.example"
        const val WEBVIEW_URL_STAGING = "https://accounts-staging.ssoservice.example"
        const val USER_AGENT =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 10_3 like Mac OS X) AppleWebKit/603.1.23 (KHTML, like Gecko) Version/10.0 Mobile/14E5239e Safari/602"
    }
}
