package com.garsaren.opensdk_android.voice_call.bean

import com.google.gson.annotations.SerializedName

/**
 * 助手参数
 */
data class AssistantParams(

    @Transient
    val apiKey: String,

    @Transient
    val groupId: String,

    @Transient
    val customHeaders: Map<String, String> = mapOf(),

    @SerializedName("model")
    val model: String,

    @SerializedName("instructions")
    val instructions: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("description")
    val description: String,

    @SerializedName("tools")
    val tools: List<Tool>? = null,

    @SerializedName("file_ids")
    val fileIds: List<String>? = null,

    @SerializedName("role_meta")
    val roleMeta: RoleMeta? = null,

    @SerializedName("t2a_option")
    val t2aOption: T2aOption? = null
)
