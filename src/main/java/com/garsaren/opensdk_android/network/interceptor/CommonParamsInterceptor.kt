/*
 * Adds the configured common parameters to each request's query string and signs the request with
 * a "yy" header. The header is the MD5 hex of path, "?", raw query, "_" and a body hash. When the
 * "unix" parameter is non-empty, a suffix of "gwb" + MD5(unix) + "utq" is appended before hashing.
 * The body hash comes from a caller-supplied YY_BODY_MD5 header, which is then removed, or else
 * from the POST body bytes. Responses with code 400 have their body buffered before being
 * returned.
 */
package com.garsaren.opensdk_android.network.interceptor

import com.garsaren.opensdk_android.network.init.INetworkConfig
import java.io.IOException
import java.security.MessageDigest
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

class CommonParamsInterceptor(private val config: INetworkConfig) : Interceptor {

    companion object {
        const val YY_BODY_MD5 = "_\$xxzz"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        var newRequestBuilder = request.newBuilder()
        val newUrlBuilder = request.url().newBuilder()

        val params = config.commonParams
        var unix = ""
        for (param in params) {
            // Spaces are stripped from keys and values, which are then added as already encoded. A
            // repeated "unix" key keeps its last value.
            val k = param.key.replace(" ", "")
            val v = param.value.replace(" ", "")
            if (k == "unix") {
                unix = v
            }
            newUrlBuilder.addEncodedQueryParameter(k, v)
        }
        // This is only used when unix is non-empty.
        val yySigner = "gwb" + md5Hex(unix) + "utq"

        val newUrl = newUrlBuilder.build()
        val uri = newUrl.uri()

        // The hash of "{}" serves as the fallback for non-POST requests, a null body, or any
        // exception thrown while reading or hashing.
        var bodyHash = md5ForByteArr("{}".toByteArray())
        // 请求头中带有body的MD5时直接使用，并移除该请求头
        val headerBodyHash = chain.request().headers().values(YY_BODY_MD5).firstOrNull()
        if (!headerBodyHash.isNullOrEmpty()) {
            newRequestBuilder = newRequestBuilder.removeHeader(YY_BODY_MD5)
            bodyHash = headerBodyHash
        } else {
            var bodyBytes = "{}".toByteArray()
            try {
                // Only POST bodies are hashed, so PUT or PATCH bodies are signed as "{}".
                if (request.method() == "POST") {
                    request.body()?.let { bodyBytes = getRequestBodyBytes(it) }
                }
                bodyHash = md5ForByteArr(bodyBytes)
            } catch (e: Exception) {
            }
        }

        val apiPath = uri.path + "?" + uri.rawQuery
        // Example: for /v1/a?unix=5 this gives "/v1/a?unix=5_<bodyHash>", and the unix suffix is
        // appended next.
        var yy = apiPath + "_" + bodyHash
        if (unix.isNotEmpty()) {
            yy += yySigner
        }

        newRequestBuilder.addHeader("yy", md5Hex(yy))

        request = newRequestBuilder.url(newUrl).build()

        val response = chain.proceed(request)
        if (response.code() == 400) {
            try {
                // Reads the whole body into the source's buffer before returning; a read failure
                // is printed and the response is still returned.
                response.body()?.source()?.request(Long.MAX_VALUE) // Buffer the entire body.
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return response
    }

    // 1. 读取流长读到Buffer中
    // 2. 从Buffer中读取byte数组
    fun getRequestBodyBytes(requestBody: RequestBody): ByteArray {
        val buffer = Buffer()
        try {
            requestBody.writeTo(buffer)
        } catch (e: IOException) {
            e.printStackTrace()
            // Falls back to the same "{}" bytes used for requests that are not hashed from their
            // body.
            return "{}".toByteArray()
        }

        return buffer.readByteArray()
    }

    /**
     * Each byte becomes two lowercase hex digits: -1 masks to 0xFF and gives "ff", and 10 gives
     * "a", padded to "0a". The loop then trims characters at or below ' ' from both ends, like
     * String.trim.
     */
    private fun encode(src: ByteArray): String {
        val hex = StringBuilder("")
        for (bt in src) {
            var phase: String = Integer.toHexString(bt.toInt() and 0xFF)
            if (phase.length == 1) {
                phase = "0$phase"
            }
            hex.append(phase)
        }

        val s = hex.toString()
        var start = 0
        var end = s.length - 1
        var isStart = false
        while (start <= end) {
            val index = if (!isStart) start else end
            val isEmpty = s[index] <= ' '
            if (!isStart) {
                if (isEmpty) {
                    start++
                    continue
                } else {
                    isStart = true
                }
            } else { // end
                if (isEmpty) {
                    end--
                } else {
                    break
                }
            }
        }

        return s.subSequence(start, end + 1).toString()
    }

    /**
     * Returns "" if the MD5 digest cannot be obtained.
     */
    private fun md5ForByteArr(byteArray: ByteArray): String {
        try {
            val md5 = MessageDigest.getInstance("MD5")
            val digest = md5.digest(byteArray)
            return encode(digest)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return ""
    }

    private fun md5Hex(str: String): String {
        // Kotlin's toByteArray encodes the string as UTF-8.
        return md5ForByteArr(str.toByteArray())
    }
}
