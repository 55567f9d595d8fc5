/*
 * Three states an ApiResponse reports: pending, succeeded or failed.
 */
package com.seltelor.ch3plussso

enum class Status {
    LOADING,
    SUCCESS,
    ERROR
}
