/*
 * Carries the inputs for a streaming request. Gson writes only the SerializedName fields into
 * JSON, and by default it skips the @Transient key, group, header and custom-parameter fields,
 * which stay in the object.
 */
package com.garsaren.opensdk_android.voice_call.bean

import com.google.gson.annotations.SerializedName

/**
 * A caller must supply apiKey, groupId, stream, assistantId and threadId; every other field has a
 * default of an empty map or null.
 */
data class StreamParams(
    @Transient
    val apiKey: String,
    @Transient
    val groupId: String,
    @Transient
    val customHeaders: Map<String, String> = emptyMap(),
    @SerializedName("stream") val stream: Int,
    @SerializedName("assistant_id") val assistantId: String,
    @SerializedName("thread_id") val threadId: String,
    @SerializedName("messages") val messages: List<Message>? = null,
    @SerializedName("model") val model: String? = null,
    @SerializedName("t2a_option") val t2aOption: T2aOption? = null,
    @SerializedName("instructions") val instructions: String? = null,
    @SerializedName("tools") val tools: List<Tool>? = null,
    @SerializedName("metadata") val metadata: Map<String,Any>? = null,
    @Transient
    val customParams: Map<String, Any>? = null
)
