/*
 * Adds a BEDROCK_LANE header carrying config.swimLane when lane routing is enabled and the lane is
 * non-empty; otherwise it forwards the request unchanged.
 */
package com.garsaren.opensdk_android.network.interceptor

import com.garsaren.opensdk_android.network.init.INetworkConfig
import okhttp3.Interceptor
import okhttp3.Response

class SwimLaneInterceptor(private val config: INetworkConfig) : Interceptor {

    override fun  intercept(chain: Interceptor.Chain): Response {
        return if (!config.swimLaneEnable || config.swimLane.isEmpty()) {
            chain.proceed(chain.request())
        } else {
            val request = chain.request()
                .newBuilder()
                .addHeader("BEDROCK_LANE", config.swimLane)
                .build()
            chain.proceed(request)
        }
    }
}
