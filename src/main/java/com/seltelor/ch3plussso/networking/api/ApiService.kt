/*
 * Declares the Retrofit endpoints: two token grants that post different bodies to the same
 * auth/OAuth/token path, a revoke call and a profile fetch. Each method returns a Call, which
 * sends nothing until the caller executes or enqueues it.
 */
package com.seltelor.ch3plussso.networking.api

import com.seltelor.ch3plussso.networking.GrantTypeAuthorizationParams
import com.seltelor.ch3plussso.networking.GrantTypeRefreshTokenParams
import com.seltelor.ch3plussso.networking.RevokeTokenParams
import com.seltelor.ch3plussso.networking.model.AuthenticationModel
import com.seltelor.ch3plussso.networking.model.UserProfileModel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @POST("auth/OAuth/token")
    fun grantTypeAuthorization(@Body grantTypeAuthorizationParams: GrantTypeAuthorizationParams): Call<AuthenticationModel.AuthenResponse>

    @POST("auth/OAuth/token")
    fun grantTypeRefreshToken(@Body grantTypeRefreshTokenParams: GrantTypeRefreshTokenParams): Call<AuthenticationModel.AuthenResponse>

    @POST("auth/OAuth/revoketoken")
    fun revokeToken(@Body revokeTokenParams: RevokeTokenParams): Call<AuthenticationModel.AuthenMessageResponse>

    /**
     * This method takes no token, so the Bearer header has to come from a service built by
     * getInstanceWithBearer.
     */
    @GET("user/profile")
    fun getUserProfile(): Call<UserProfileModel>
}
