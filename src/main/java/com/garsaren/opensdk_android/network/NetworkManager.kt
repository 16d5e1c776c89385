package com.garsaren.opensdk_android.network

import com.google.gson.JsonObject
import com.garsaren.opensdk_android.network.init.INetworkConfig
import com.garsaren.opensdk_android.network.interceptor.CommonParamsInterceptor
import com.garsaren.opensdk_android.network.interceptor.NetworkControlInterceptor
import com.garsaren.opensdk_android.network.interceptor.NetworkLogInterceptor
import com.garsaren.opensdk_android.network.interceptor.SwimLaneInterceptor
import com.garsaren.opensdk_android.network.record.NetworkRecordProcessor
import com.garsaren.opensdk_android.network.retrofit.RequestControl
import com.garsaren.opensdk_android.voice_call.util.CancelStreamJsonMapper
import com.garsaren.opensdk_android.voice_call.util.Logger
import java.lang.reflect.Type
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import retrofit2.Call
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Tag
import retrofit2.http.Url

interface ApiService {
    /** Posts [body] as JSON: a String as the JSON it holds, anything else through Gson. */
    @POST
    fun postJson(
        @Url path: String,
        @QueryMap queries: Map<String, String>,
        @Body body: Any,
        @HeaderMap headers: Map<String, String>,
        @Tag control: RequestControl?
    ): Call<String>
}

/** Server-sent events over the same client and base URL. */
class SseClient(private val client: OkHttpClient, private val baseUrl: String) {
    fun post(urlPath: String, json: JsonObject, headers: Map<String, String>, listener: EventSourceListener): EventSource {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + urlPath)
            .post(RequestBody.create(NetworkManager.JSON, json.toString()))
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .build()
        return EventSources.createFactory(client).newEventSource(request, listener)
    }
}

object NetworkManager {
    val JSON: MediaType = MediaType.get("application/json; charset=utf-8")
    val gson get() = CancelStreamJsonMapper.gson
    lateinit var apiService: ApiService
    private lateinit var client: OkHttpClient
    private lateinit var baseUrl: String

    private object JsonBodyConverterFactory : Converter.Factory() {
        override fun requestBodyConverter(
            type: Type, parameterAnnotations: Array<out Annotation>,
            methodAnnotations: Array<out Annotation>, retrofit: Retrofit
        ): Converter<*, RequestBody> = Converter<Any, RequestBody> {
            RequestBody.create(JSON, it as? String ?: gson.toJson(it))
        }
    }

    fun initNetwork(config: INetworkConfig) {
        baseUrl = config.baseUrl
        client = OkHttpClient.Builder()
            .addInterceptor(CommonParamsInterceptor(config))
            .addInterceptor(SwimLaneInterceptor(config))
            .addInterceptor(NetworkControlInterceptor())
            .addInterceptor(NetworkLogInterceptor(NetworkRecordProcessor()))
            .build()
        apiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(JsonBodyConverterFactory)
            .build()
            .create(ApiService::class.java)
    }

    fun getSseClient() = SseClient(client, baseUrl)

    fun handleNetworkException(e: Exception, path: String) {
        Logger.log(NetworkRecordProcessor.TAG) { "request $path failed: $e" }
    }
}
