package com.garsaren.opensdk_android.voice_call.bean

import com.google.gson.annotations.SerializedName

/**
 * Filled by Gson, which does not run the Kotlin constructor, so id and fileIds, which the JSON
 * may omit, are nullable.
 */
data class StreamDataBean(
    @SerializedName("id") val id: String?,
    @SerializedName("object") val objectType: String,
    @SerializedName("assistant_id") val assistantId: String,
    @SerializedName("thread_id") val threadId: String,
    @SerializedName("status") val status: String,
    @SerializedName("started_at") val startedAt: Long?,
    @SerializedName("expires_at") val expiresAt: Long?,
    @SerializedName("created_at") val createdAt: Long?,
    @SerializedName("cancelled_at") val cancelledAt: Long?,
    @SerializedName("failed_at") val failedAt: Long?,
    @SerializedName("completed_at") val completedAt: Long?,
    @SerializedName("last_error") val lastError: ErrorBean?,
    @SerializedName("model") val model: String?,
    @SerializedName("instructions") val instructions: String?,
    @SerializedName("tools") val tools: List<Tool>?,
    @SerializedName("file_ids") val fileIds: List<String>?,
    @SerializedName("metadata") val metadata: Map<String, Any>?,
    @SerializedName("required_action") val requiredAction: String?,
    @SerializedName("role") val role: String?,
    @SerializedName("content") val content: List<Content>?,
    @SerializedName("run_id") val runId: String?,
    @SerializedName("type") val type: String?
)
