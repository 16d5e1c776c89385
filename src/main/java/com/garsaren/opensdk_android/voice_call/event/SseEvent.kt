package com.garsaren.opensdk_android.voice_call.event

import okhttp3.Response

enum class SseEventType {
    ON_OPEN,
    ON_EVENT,
    ON_CLOSED,
    ON_FAILURE
}

/** One server-sent-events callback: [data] is an event's payload or a failure's message. */
data class SseEvent(val type: SseEventType, val data: String?, val response: Response?)
