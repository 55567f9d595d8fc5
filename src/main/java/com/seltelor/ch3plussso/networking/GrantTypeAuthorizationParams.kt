/*
 * Request body posted to auth/OAuth/token to exchange an authorization code for tokens.
 */
package com.seltelor.ch3plussso.networking

data class GrantTypeAuthorizationParams (
    val client_id: String,
    val code: String,
    val code_verifier: String,
    val client_secret: String,
    val grant_type: String
)
