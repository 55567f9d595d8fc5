/*
 * Models the authentication replies: a token grant, a plain message and an error body. @Json binds
 * each field to its JSON key.
 */
package com.seltelor.ch3plussso.networking.model

import com.squareup.moshi.Json

sealed class AuthenticationModel {
    /**
     * Expiry comes both as a duration and as an absolute time, and both are kept as Strings.
     */
    data class AuthenResponse(
        @Json(name = "access_token") val access_token: String,
        @Json(name = "token_type") val token_type: String,
        @Json(name = "expires_in") val expires_in: String,
        @Json(name = "refresh_token") val refresh_token: String,
        @Json(name = "expires_at") val expires_at: String,
    )

    data class AuthenMessageResponse(
        @Json(name = "message") val message: String
    )

     /**
      * The error code is read as an Int, while status stays a String.
      */
     data class AuthenErrorResponse(
        @Json(name = "code") val code: Int,
        @Json(name = "detail") val detail: String,
        @Json(name = "id") val id: String,
        @Json(name = "status") val status: String
    )
}
