/*
 * Holds the mutable state of one voice-call stream and runs the request that feeds it. startStream
 * resets the per-run flags, builds the event flow with streamFlow and collects it with
 * StreamEventCollector inside a child scope. It passes ClearCancelParamsAction so that
 * cancellation wipes the stored cancel parameters. The companion also checks input length against
 * a limit derived from the configured record sample rate, cancels a stored job, and routes the end
 * notification to the main thread. Fields are plain vars without synchronization.
 */
package com.garsaren.opensdk_android.voice_call.stream

import com.garsaren.opensdk_android.network.NetworkManager
import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager
import com.garsaren.opensdk_android.voice_call.bean.CancelStreamParams
import com.garsaren.opensdk_android.voice_call.bean.StreamParams
import com.garsaren.opensdk_android.voice_call.event.SseEvent
import com.garsaren.opensdk_android.voice_call.util.AudioUtil
import com.garsaren.opensdk_android.voice_call.util.CancelStreamJsonMapper
import com.garsaren.opensdk_android.voice_call.util.LogOptions
import com.garsaren.opensdk_android.voice_call.util.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

/**
 * 描述: streamFlow 流式流程的会话状态管理器。
 * 持有可变状态（cancelParams、job），并提供输入长度检查、流式请求与取消任务的方法。
 */
class StreamSession {
    /**
     * Becomes true once a message with audio URLs has been dispatched; it decides whether a close
     * or a status code finishes the session or is handled as an early close.
     */
    var messageReceived = false
    var closing = false
    lateinit var streamRequestManager: VoiceCallEventRelay
    var job: Job? = null
    /**
     * Set from a run object's id and cleared when the flow ends by cancellation; null means no run
     * id is known.
     */
    var cancelParams: CancelStreamParams? = null
    var traceId: String = ""
    var isCancelled = false
    var isFinished = false
    var tempMsgId = ""

    /** Runs one request: its events are collected until the stream ends or the job is cancelled. */
    suspend fun startStream(params: StreamParams) {
        // Reset per run so that a reused session does not treat a new stream as already having
        // audio or already closing.
        messageReceived = false
        closing = false
        // Suspends until the flow completes; this scope is the one the collector checks for
        // activity.
        coroutineScope {
            streamFlow(params, ClearCancelParamsAction(this@StreamSession))
                .collect(StreamEventCollector(this, this@StreamSession, params))
        }
    }

    companion object {
        /**
         * Counts characters, not bytes. With a hypothetical getMaxFileSize result of 100, the
         * bound is 100*1024+1024 = 103424, so texts shorter than 206848 characters pass.
         */
        fun isWithinMaxSize(inputText: String): Boolean {
            val maxFileSize = AudioUtil.getMaxFileSize(
                MMVoiceCallManager.voiceCallConfig.recordSampleRate.value.toInt(),
                2,
                1,
                60000L
            ) * 1024L + 1024L

            return inputText.length < maxFileSize * 2L
        }

        /**
         * 主要流式调用方法，通过 SseClient 发起 SSE 请求，并以 Flow 返回事件
         */
        fun streamFlow(params: StreamParams, onClose: () -> Unit): Flow<SseEvent> {
            return callbackFlow<SseEvent> {
                val client = NetworkManager.getSseClient()

                val urlPath = "/v1/threads/run/create_stream?GroupId=${params.groupId}"

                val headers = mutableMapOf(
                    "Authorization" to "Bearer ${params.apiKey}",
                    "Content-Type" to "application/json"
                )
                // These are added after the defaults, so custom headers with the same name replace
                // Authorization or Content-Type.
                headers.putAll(params.customHeaders)

                val jsonObject = CancelStreamJsonMapper.toJsonObject(params)
                // Numbers and booleans keep their JSON types; any other value, such as a list, is
                // sent as its toString text.
                params.customParams?.forEach { (key, value) ->
                    when (value) {
                        is Number -> jsonObject.addProperty(key, value)
                        is Boolean -> jsonObject.addProperty(key, value)
                        else -> jsonObject.addProperty(key, value.toString())
                    }
                }

                val listener = ProducerEventListener(this)

                client.post(urlPath, json = jsonObject, headers = headers, listener = listener)

                // Keeps the producer suspended until the channel closes or the collector is
                // cancelled; callbackFlow fails if its block returns without awaitClose.
                awaitClose { }
            }.buffer().onStart {
                Logger.log("voice_call_log", LogOptions(true, 1)) {
                    "streamFlow start"
                }
            }.onCompletion { cause ->
                Logger.log("voice_call_log", LogOptions(true, 1)) {
                    "streamFlow done, cause: ${cause?.message}"
                }

                // Only cancellation clears the cancel parameters; normal completion or a failure
                // cause leaves them in place.
                if (cause is CancellationException) {
                    onClose()
                    Logger.log("voice_call_log", LogOptions(true, 1)) {
                        "streamFlow cancel"
                    }
                }
            }
        }

        /**
         * 取消已启动的流式请求任务（job）
         */
        internal fun cancelRequestInternal(session: StreamSession) {
            Logger.log("voice_call_log", LogOptions(true, 1)) {
                "cancelRequestInternal, job is not null: ${session.job != null}"
            }
            // Cancelling and then nulling means a second call finds no job and only logs.
            if (session.job != null) {
                session.job?.cancel()
                session.job = null
            }
        }

        /**
         * 在主线程结束本次流式会话
         */
        internal suspend fun finishOnMain(session: StreamSession) {
            // A caller on a background dispatcher suspends here until the end notification has run
            // on the main thread.
            withContext(Dispatchers.Main) {
                notifyStreamEnd(session)
            }
        }

    }
}
