/*
 * Hands each response to the record processor. On any exception, it reports the request and the
 * error to the processor, then rethrows the same exception.
 */
package com.garsaren.opensdk_android.network.interceptor

import com.garsaren.opensdk_android.network.record.NetworkRecordProcessor
import okhttp3.Interceptor
import okhttp3.Response

class NetworkLogInterceptor(private val processor: NetworkRecordProcessor) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            val response = chain.proceed(chain.request())
            // If processResponse throws, the catch also reports that error as a request exception
            // before rethrowing it.
            processor.processResponse(response)
            return response
        } catch (e: Exception) {
            processor.processRequestException(chain.request(), e)
            throw e
        }
    }
}
