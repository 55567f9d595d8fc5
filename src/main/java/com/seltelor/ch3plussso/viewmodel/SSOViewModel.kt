/*
 * Exposes the authorization-grant request as LiveData. The caller gets the holder back at once,
 * showing loading, and the repository callback later replaces that value with success carrying the
 * response, or with error.
 */
package com.seltelor.ch3plussso.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.seltelor.ch3plussso.ApiResponse
import com.seltelor.ch3plussso.networking.GrantTypeAuthorizationParams
import com.seltelor.ch3plussso.repository.SSORepository

class SSOViewModel : ViewModel() {
    /**
     * One holder is shared by all calls, so repeated calls return the same LiveData and its
     * observers see each new loading-then-result sequence.
     */
    private val mutableLiveData = MutableLiveData<ApiResponse>()
    fun callGrantTypeAuthorization(params: GrantTypeAuthorizationParams): LiveData<ApiResponse> {
        // Setting value is only allowed on the main thread, so this method must be called from it.
        mutableLiveData.value =  ApiResponse.loading()
        SSORepository.getInstance()
            .grantTypeAuthorization(params) { success, data ->
                if (success) {
                    mutableLiveData.value = ApiResponse.success(data)
                } else {
                    mutableLiveData.value = ApiResponse.error()
                }
            }
        return mutableLiveData
    }

}
