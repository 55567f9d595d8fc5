/*
 * Mutable request body with nullable fields, posted to auth/OAuth/token to refresh tokens.
 */
package com.seltelor.ch3plussso.networking

data class GrantTypeRefreshTokenParams (
    var grant_type: String?,
    var client_id: String?,
    var client_secret: String?,
    var refresh_token: String?
)
