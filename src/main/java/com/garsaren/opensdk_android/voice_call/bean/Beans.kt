package com.garsaren.opensdk_android.voice_call.bean

import com.google.gson.annotations.SerializedName

enum class MessageType(val value: Int) {
    AUDIO(2)
}

enum class RoleType(val value: String) {
    USER("user")
}

enum class StreamType(val value: Int) {
    TEXT_AND_AUDIO_STREAM(2)
}

data class Message(
    @SerializedName("content") val content: String,
    @SerializedName("role") val roleType: String,
    @SerializedName("type") val messageType: Int
)

data class T2aOption(
    @SerializedName("model") val model: String,
    @SerializedName("voice_id") val voiceId: String
)

data class Tool(
    @SerializedName("type") val type: String
)

class RoleMeta

class ErrorBean

/**
 * 线程参数
 */
data class ThreadParams(
    @Transient
    val apiKey: String,
    @Transient
    val groupId: String,
    @Transient
    val customHeaders: Map<String, String> = mapOf()
)

data class ThreadBean(
    @SerializedName("id") val id: String?
)

/**
 * 取消流参数
 */
data class CancelStreamParams(
    @Transient
    val apiKey: String,
    @Transient
    val groupId: String,
    @Transient
    val customHeaders: Map<String, String>? = null,
    @SerializedName("run_id") val runId: String,
    @SerializedName("thread_id") val threadId: String
)

data class CancelStreamBean(
    @SerializedName("base_resp") val baseResp: BaseResp?
)

data class BaseResp(
    @SerializedName("status_code") val statusCode: Int?,
    @SerializedName("status_msg") val statusMsg: String?
)

data class AudioFile(
    @SerializedName("value") val value: String?
)

data class Content(
    @SerializedName("audio_file") val audioFile: AudioFile?
)

data class StreamBean(
    @SerializedName("data") val streamData: StreamDataBean?,
    @SerializedName("base_resp") val baseResp: BaseResp?
)
