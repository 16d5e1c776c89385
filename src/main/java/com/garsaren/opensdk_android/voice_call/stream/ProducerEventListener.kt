package com.garsaren.opensdk_android.voice_call.stream

import com.garsaren.opensdk_android.voice_call.event.SseEvent
import com.garsaren.opensdk_android.voice_call.event.SseEventType
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener

/** Turns the SSE callbacks into SseEvents on the flow; a close or a failure ends the flow. */
internal class ProducerEventListener(private val producerScope: ProducerScope<SseEvent>) : EventSourceListener() {

    override fun onOpen(eventSource: EventSource, response: Response) {
        producerScope.trySendBlocking(SseEvent(SseEventType.ON_OPEN, null, response))
    }

    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        producerScope.trySendBlocking(SseEvent(SseEventType.ON_EVENT, data, null))
    }

    override fun onClosed(eventSource: EventSource) {
        producerScope.trySendBlocking(SseEvent(SseEventType.ON_CLOSED, null, null))
        producerScope.close()
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        producerScope.trySendBlocking(SseEvent(SseEventType.ON_FAILURE, t?.message ?: response?.message(), response))
        producerScope.close()
    }
}
