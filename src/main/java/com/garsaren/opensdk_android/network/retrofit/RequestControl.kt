package com.garsaren.opensdk_android.network.retrofit

/**
 * Per-request timeouts in milliseconds, carried as the request's tag; a negative value keeps the
 * client's own timeout.
 */
data class RequestControl(
    val readTimeout: Int = -1,
    val writeTimeout: Int = -1,
    val connectTimeout: Int = -1
)
