/*
 * Pairs a Status with an optional payload; the loading and error factories always leave data null,
 * and only success carries one.
 */
package com.seltelor.ch3plussso

class ApiResponse(val status: Status, val data: Any?) {
    companion object {
        fun loading(): ApiResponse {
            return ApiResponse(Status.LOADING, null)
        }

        fun success(data: Any?): ApiResponse {
            return ApiResponse(Status.SUCCESS, data)
        }

        fun error(): ApiResponse {
            return ApiResponse(Status.ERROR, null)
        }
    }

}
