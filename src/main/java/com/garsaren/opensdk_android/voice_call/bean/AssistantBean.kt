package com.garsaren.opensdk_android.voice_call.bean

import com.google.gson.annotations.SerializedName

/**
 * Gson response model. Gson leaves fileIds or baseResp null when absent, so both are nullable.
 */
data class AssistantBean(
    @SerializedName("base_resp")
    val baseResp: BaseResp?,

    @SerializedName("created_at")
    val createdAt: Int,

    @SerializedName("description")
    val description: String?,

    @SerializedName("file_ids")
    val fileIds: List<String>?,

    @SerializedName("id")
    val id: String?,

    @SerializedName("object")
    val objectType: String?,

    @SerializedName("instructions")
    val instructions: String?,

    @SerializedName("model")
    val model: String?,

    @SerializedName("name")
    val name: String?,

    @SerializedName("rolemeta")
    val roleMeta: RoleMeta?,

    @SerializedName("status")
    val status: String?,

    @SerializedName("tools")
    val tools: List<Tool>?
)
