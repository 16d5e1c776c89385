/*
 * Checks the SDK's OkHttp interceptors one at a time against a local AssistantApiServer, which
 * records each request's query and headers. Covered are the yy signing header, the lane header,
 * per-request timeouts from a RequestControl tag, and how the log interceptor records responses
 * and failures. Runs as plain JUnit, without Robolectric.
 */
package com.garsaren.opensdk_android.network

import assistantapi.AssistantApiServer
import com.garsaren.opensdk_android.network.init.INetworkConfig
import com.garsaren.opensdk_android.network.interceptor.CommonParamsInterceptor
import com.garsaren.opensdk_android.network.interceptor.NetworkControlInterceptor
import com.garsaren.opensdk_android.network.interceptor.NetworkLogInterceptor
import com.garsaren.opensdk_android.network.interceptor.SwimLaneInterceptor
import com.garsaren.opensdk_android.network.record.NetworkRecordProcessor
import com.garsaren.opensdk_android.network.retrofit.RequestControl
import java.io.IOException
import java.security.MessageDigest
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class InterceptorRulesTest {
    private val server = AssistantApiServer().start()
    private val body = """{"k":1}"""

    /**
     * Only the settings these interceptors read vary per test. baseUrl stays empty because post
     * builds absolute URLs.
     */
    private class Config(
        override val commonParams: Map<String, String>,
        override val swimLaneEnable: Boolean = false,
        override val swimLane: String = ""
    ) : INetworkConfig {
        override val baseUrl = ""
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Lowercase hex MD5, the form yy is compared in.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Interceptors are added in argument order, so each later one sees the request and chain as
     * the earlier ones left them.
     */
    private fun post(vararg interceptors: Interceptor, build: Request.Builder.() -> Unit = {}): Response {
        val client = OkHttpClient.Builder().apply { interceptors.forEach { addInterceptor(it) } }.build()
        val request = Request.Builder().url(server.url + "/x")
            .post(RequestBody.create(MediaType.get("application/json"), body)).apply(build).build()
        // The response is closed at once; only what the server recorded is checked.
        return client.newCall(request).execute().also { it.close() }
    }

    @Test
    fun yySignsPathQueryAndBodyHash() {
        post(CommonParamsInterceptor(Config(mapOf("a" to "1"))))
        assertEquals("a=1", server.received.last().query)
        // yy is md5 of path, query, "_" and the body's md5, here md5("/x?a=1_" + md5(body)).
        assertEquals(md5("/x?a=1_" + md5(body)), server.received.last().headers.getFirst("yy"))

        // A YY_BODY_MD5 header's value replaces the body hash, and that header is not sent on.
        post(CommonParamsInterceptor(Config(mapOf("a" to "1")))) { header(CommonParamsInterceptor.YY_BODY_MD5, "precomputed") }
        assertEquals(md5("/x?a=1_precomputed"), server.received.last().headers.getFirst("yy"))
        assertNull(server.received.last().headers.getFirst(CommonParamsInterceptor.YY_BODY_MD5))

        post(CommonParamsInterceptor(Config(mapOf("unix" to "1700000000"))))
        // With a unix param, md5 of its value is appended after the body hash, between two fixed
        // strings.
        assertEquals(md5("/x?unix=1700000000_" + md5(body) + "gwb" + md5("1700000000") + "utq"),
            server.received.last().headers.getFirst("yy"))
    }

    @Test
    fun laneHeaderOnlyWhenTheLaneIsOn() {
        // The header is sent only when swimLaneEnable is true, carrying swimLane as is.
        post(SwimLaneInterceptor(Config(mapOf(), swimLaneEnable = true, swimLane = "lane-7")))
        assertEquals("lane-7", server.received.last().headers.getFirst("BEDROCK_LANE"))
        post(SwimLaneInterceptor(Config(mapOf(), swimLaneEnable = false, swimLane = "lane-7")))
        assertNull(server.received.last().headers.getFirst("BEDROCK_LANE"))
    }

    @Test
    fun timeoutsComeFromTheRequestControlTag() {
        val seen = mutableListOf<Int>()
        // Added after NetworkControlInterceptor, so it sees the timeouts that interceptor set;
        // records read, write and connect in that order.
        val probe = Interceptor { chain ->
            seen += listOf(chain.readTimeoutMillis(), chain.writeTimeoutMillis(), chain.connectTimeoutMillis())
            chain.proceed(chain.request())
        }
        // RequestControl(1234, -1, 567) gives read 1234 ms, write -1 and connect 567 ms.
        post(NetworkControlInterceptor(), probe) { tag(RequestControl::class.java, RequestControl(1234, -1, 567)) }
        // -1 leaves OkHttp's default 10 s write timeout in place.
        assertEquals(listOf(1234, 10_000, 567), seen)
    }

    @Test
    fun responsesAndFailuresAreRecordedAndFailuresRethrown() {
        val responses = mutableListOf<Int>()
        val failures = mutableListOf<Exception>()
        // Collects response codes and failures so they can be asserted.
        val processor = object : NetworkRecordProcessor() {
            override fun processResponse(response: Response) { responses += response.code() }
            override fun processRequestException(request: Request, e: Exception) { failures += e }
        }
        post(NetworkLogInterceptor(processor))
        assertEquals(listOf(200), responses)
        // With the server stopped, the call fails to connect.
        server.stop()
        try {
            post(NetworkLogInterceptor(processor))
            fail("a failed request is rethrown")
        } catch (e: IOException) {
            // The very exception that was recorded is the one rethrown.
            assertSame(e, failures.single())
        }
        // A failure adds no response.
        assertTrue(responses.size == 1)
    }
}
