/*
 * Builds Retrofit ApiService clients against one base URL, which is chosen once when the object is
 * first used. The shared instance sends requests with no Authorization header.
 * getInstanceWithBearer instead builds a new client on each call, whose interceptor adds a Bearer
 * header carrying the given token. Both kinds of client use the same Gson settings and an
 * OkHttpClient built by createRequestInterceptorClient with equal connect, read and write
 * timeouts. BASE_URL is the state that the init block writes and getInstanceWithBearer reads.
 */
package com.seltelor.ch3plussso.networking.api

import com.seltelor.ch3plussso.Ch3PlusSSOManager
import com.seltelor.ch3plussso.Constants
import com.google.gson.GsonBuilder
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Unauthenticated service, built once in init and handed out by getInstance.
     */
    private val instance: ApiService
    private var BASE_URL: String? = null

    init {
        val builder = Retrofit.Builder()
        val gson = GsonBuilder()
            .enableComplexMapKeySerialization()
            .setPrettyPrinting()
            .create()
        // Must be set before any client is built, since getInstanceWithBearer reuses it.
        // The system property sso.base_url points the client at another server, such as a local one.
        BASE_URL = System.getProperty("sso.base_url") ?: if (Ch3PlusSSOManager.getInstance().isDebugMode) {
            Constants.BASE_URL_STAGING // Dev
        } else {
            Constants.BASE_URL_PROD // Prod
        }
        builder.baseUrl(BASE_URL)
        builder.addConverterFactory(GsonConverterFactory.create(gson))
        // Because hasBearer is false, the empty token is never used and no header is added.
        builder.client(createRequestInterceptorClient(false, ""))
        instance = builder.build().create(ApiService::class.java)
    }

    fun getInstance(): ApiService {
        return instance
    }

    /**
     * Nothing is cached here, so every call builds a new Retrofit and OkHttpClient. A caller with
     * a refreshed token must call this again to get a client that sends it.
     */
    fun getInstanceWithBearer(accessToken: String): ApiService {
        val builder = Retrofit.Builder()
        val gson = GsonBuilder()
            .enableComplexMapKeySerialization()
            .setPrettyPrinting()
            .create()
        builder.baseUrl(BASE_URL)
        builder.addConverterFactory(GsonConverterFactory.create(gson))
        builder.client(createRequestInterceptorClient(true, accessToken))
        return builder.build().create(ApiService::class.java)
    }

    private fun createRequestInterceptorClient(hasBearer: Boolean, accessToken: String): OkHttpClient {
        val requestInterceptor = object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {

                val original: Request = chain.request()
                val requestBuilder: Request.Builder = original.newBuilder()
                // The token is captured when the client is created and stays fixed for that
                // client's life. For example, the token abc produces the header "Authorization:
                // Bearer abc".
                if (hasBearer) {
                    requestBuilder.addHeader("Authorization", "Bearer $accessToken")
                }
                val request: Request = requestBuilder.build()
                return chain.proceed(request)
            }
        }

        // Each phase times out after REQUEST_TIMEOUT_DURATION seconds and fails the call with an
        // IOException.
        return OkHttpClient.Builder()
            .addInterceptor(requestInterceptor)
            .connectTimeout(Constants.REQUEST_TIMEOUT_DURATION.toLong(), TimeUnit.SECONDS)
            .readTimeout(Constants.REQUEST_TIMEOUT_DURATION.toLong(), TimeUnit.SECONDS)
            .writeTimeout(Constants.REQUEST_TIMEOUT_DURATION.toLong(), TimeUnit.SECONDS)
            .build()
    }
}
