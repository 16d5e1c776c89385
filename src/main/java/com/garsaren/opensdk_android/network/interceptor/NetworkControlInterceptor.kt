/*
 * Applies per-request timeouts from a RequestControl tag. Each non-negative value, in
 * milliseconds, overrides that timeout for this call only, while a negative value or a missing tag
 * keeps the client's setting.
 */
package com.garsaren.opensdk_android.network.interceptor

import com.garsaren.opensdk_android.network.retrofit.RequestControl
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

class NetworkControlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The parameter is shadowed because each with* call returns a new chain that must be
        // carried forward.
        var chain = chain
        val control = chain.request().tag(RequestControl::class.java)
        if (control != null) {
            if (control.readTimeout >= 0) {
                chain = chain.withReadTimeout(control.readTimeout, TimeUnit.MILLISECONDS)
            }
            if (control.writeTimeout >= 0) {
                chain = chain.withWriteTimeout(control.writeTimeout, TimeUnit.MILLISECONDS)
            }
            if (control.connectTimeout >= 0) {
                chain = chain.withConnectTimeout(control.connectTimeout, TimeUnit.MILLISECONDS)
            }
        }
        return chain.proceed(chain.request())
    }
}
