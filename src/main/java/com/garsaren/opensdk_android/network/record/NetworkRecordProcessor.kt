package com.garsaren.opensdk_android.network.record

import com.garsaren.opensdk_android.voice_call.util.Logger
import okhttp3.Request
import okhttp3.Response

/**
 * Records each response and each failed request in the network log.
 */
open class NetworkRecordProcessor {
    open fun processResponse(response: Response) {
        Logger.log(TAG) { "${response.request().method()} ${response.request().url()} -> ${response.code()}" }
    }

    open fun processRequestException(request: Request, e: Exception) {
        Logger.log(TAG) { "${request.method()} ${request.url()} failed: $e" }
    }

    companion object {
        const val TAG = "network_log"
    }
}
