/*
 * Mutable request body posted to auth/OAuth/revoketoken, naming the access token to revoke.
 */
package com.seltelor.ch3plussso.networking

data class RevokeTokenParams (
    var access_token: String?
)
