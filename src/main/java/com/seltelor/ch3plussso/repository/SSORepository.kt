/*
 * Wraps the ApiClient endpoints for the SSO flow: authorization grant, refresh, revoke and
 * profile. Each method takes a Retrofit Call from ApiClient, runs it asynchronously with enqueue
 * and folds the outcome into one onResult callback, so callers never see Response or Throwable. A
 * 2xx response yields true with the parsed body. Any other status, and any network or conversion
 * failure reaching onFailure, yields false with null. getProfile also passes the HTTP status,
 * using 0 when no response arrived.
 */
package com.seltelor.ch3plussso.repository

import com.seltelor.ch3plussso.networking.GrantTypeAuthorizationParams
import com.seltelor.ch3plussso.networking.GrantTypeRefreshTokenParams
import com.seltelor.ch3plussso.networking.RevokeTokenParams
import com.seltelor.ch3plussso.networking.api.ApiClient
import com.seltelor.ch3plussso.networking.model.AuthenticationModel
import com.seltelor.ch3plussso.networking.model.UserProfileModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SSORepository {
    companion object {
        private var INSTANCE: SSORepository? = null

        /**
         * Creates the repository on the first call and returns that same object afterward; the
         * repository holds no state of its own.
         */
        fun getInstance(): SSORepository {
            INSTANCE?.let {
                return it
            }?:run {
                INSTANCE = SSORepository()
                return INSTANCE!!
            }
        }
    }

    /**
     * The result arrives later on the Callback, after this function has returned, and onResult
     * runs once per call, from either onResponse or onFailure.
     */
    fun grantTypeAuthorization(params: GrantTypeAuthorizationParams,
                               onResult: ((Boolean, AuthenticationModel.AuthenResponse?) -> Unit)){
        var apiClient = ApiClient.getInstance()
        val call = apiClient.grantTypeAuthorization(params)
        call.enqueue(object : Callback<AuthenticationModel.AuthenResponse> {
            override fun onResponse(
                call: Call<AuthenticationModel.AuthenResponse>,
                response: Response<AuthenticationModel.AuthenResponse>
            ) {
                if (response.isSuccessful) {
                    // isSuccessful means a status from 200 to 299, but body() can still be null,
                    // for example on an empty response, so true may come with a null payload.
                    onResult.invoke(true, response.body())
                } else {
                    onResult.invoke(false, null)
                }
            }
            override fun onFailure(call: Call<AuthenticationModel.AuthenResponse>?, t: Throwable?) {
                onResult.invoke(false, null)
            }
        })
    }

    fun getProfile(accessToken: String,
                               onResult: ((Boolean, UserProfileModel?, Int) -> Unit)){
        // Unlike the other methods, this one builds its client from the access token instead of
        // using the shared ApiClient instance.
        var apiClient = ApiClient.getInstanceWithBearer(accessToken)
        val call = apiClient.getUserProfile()
        call.enqueue(object : Callback<UserProfileModel> {
            override fun onResponse(
                call: Call<UserProfileModel>,
                response: Response<UserProfileModel>
            ) {
                if (response.isSuccessful) {
                    onResult.invoke(true, response.body(), response.code())
                } else {
                    // The failing status is passed on, so a 401 becomes onResult(false, null, 401)
                    // and the caller can tell kinds of rejection apart.
                    onResult.invoke(false, null, response.code())
                }
            }
            override fun onFailure(call: Call<UserProfileModel>?, t: Throwable?) {
                // A 0 marks that no HTTP response exists, as after a timeout or a lost connection,
                // and it cannot collide with a real status code.
                onResult.invoke(false, null, 0)
            }
        })
    }

    fun refreshToken(params: GrantTypeRefreshTokenParams,
               onResult: ((Boolean, AuthenticationModel.AuthenResponse?) -> Unit)){
        var apiClient = ApiClient.getInstance()
        val call = apiClient.grantTypeRefreshToken(params)
        call.enqueue(object : Callback<AuthenticationModel.AuthenResponse> {
            override fun onResponse(
                call: Call<AuthenticationModel.AuthenResponse>,
                response: Response<AuthenticationModel.AuthenResponse>
            ) {
                if (response.isSuccessful) {
                    onResult.invoke(true, response.body())
                } else {
                    onResult.invoke(false, null)
                }
            }
            override fun onFailure(call: Call<AuthenticationModel.AuthenResponse>?, t: Throwable?) {
                onResult.invoke(false, null)
            }
        })
    }

    /**
     * Uses the same true/false mapping as grantTypeAuthorization, with AuthenMessageResponse as
     * the body type.
     */
    fun revokeToken(params: RevokeTokenParams,
                     onResult: ((Boolean, AuthenticationModel.AuthenMessageResponse?) -> Unit)){
        var apiClient = ApiClient.getInstance()
        val call = apiClient.revokeToken(params)
        call.enqueue(object : Callback<AuthenticationModel.AuthenMessageResponse> {
            override fun onResponse(
                call: Call<AuthenticationModel.AuthenMessageResponse>,
                response: Response<AuthenticationModel.AuthenMessageResponse>
            ) {
                if (response.isSuccessful) {
                    onResult.invoke(true, response.body())
                } else {
                    onResult.invoke(false, null)
                }
            }
            override fun onFailure(call: Call<AuthenticationModel.AuthenMessageResponse>?, t: Throwable?) {
                onResult.invoke(false, null)
            }
        })
    }


}
