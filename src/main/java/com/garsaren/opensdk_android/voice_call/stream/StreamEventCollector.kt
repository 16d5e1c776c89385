/*
 * Consumes server-sent events for one stream request and turns them into session state changes and
 * main-thread callbacks. Each event goes through handleEvent. An open event reports the Trace-Id
 * header. Data events are parsed into StreamBean objects, which may record cancel parameters,
 * deliver audio URLs or end the session on a status code. Closed or failed events either finish
 * the session or go to close handling. The class shares messageReceived and closing with
 * StreamSession, so the first-message notice fires once per run and the end notification is
 * guarded against repeats.
 */
package com.garsaren.opensdk_android.voice_call.stream

import com.garsaren.opensdk_android.voice_call.bean.StreamBean
import com.garsaren.opensdk_android.voice_call.bean.StreamParams
import com.garsaren.opensdk_android.voice_call.event.SseEvent
import com.garsaren.opensdk_android.voice_call.event.SseEventType
import com.garsaren.opensdk_android.voice_call.util.CancelStreamJsonMapper
import com.garsaren.opensdk_android.voice_call.util.Logger
import com.garsaren.opensdk_android.voice_call.bean.CancelStreamParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * 描述: 处理流式事件消费。根据事件类型分发回调与音频消息。
 * 主线程回调通过 withContext(Dispatchers.Main) 切换。
 */
internal class StreamEventCollector(
    private val scope: CoroutineScope,
    private val session: StreamSession,
    private val params: StreamParams
) : FlowCollector<SseEvent> {
    /**
     * Flow.collect calls this for each event in order; handling suspends while main-thread
     * callbacks run, so the next event waits.
     */
    override suspend fun emit(value: SseEvent) {
        handleEvent(value)
    }

    /** 处理单个事件，分发到对应回调。 */
    private suspend fun handleEvent(event: SseEvent) {
        Logger.log("voice_call_log") {
            "collect event: ${event.type}, isActive: ${scope.isActive}"
        }
        // Events that arrive after the collecting scope is cancelled are dropped without touching
        // session state.
        if (!scope.isActive) {
            return
        }

        // 打印事件的 TraceId, 方便问题跟踪
        if (event.type == SseEventType.ON_OPEN) {
            // A missing response or header means no trace id is reported.
            val traceId = event.response?.headers()?.get("Trace-Id")
            if (traceId != null) {
                Logger.log("voice_call_log") {
                    "traceId: $traceId"
                }
                session.streamRequestManager.msgListener?.onTraceId(traceId)
            }
        }

        if (event.type == SseEventType.ON_EVENT) {
            //获取返回的事件内容
            val jsonStr = event.data ?: return

            // A parse that yields null skips all handling below except the log line.
            val data: StreamBean? = CancelStreamJsonMapper.gson.fromJson(jsonStr, StreamBean::class.java)
            data
                ?.streamData
                ?.let { streamData ->
                    if (streamData.objectType == "run") {
                        // Only a run object with a non-empty id yields cancel parameters; a null
                        // or empty id keeps whatever was stored before.
                        streamData.id?.takeIf { it.isNotEmpty() }?.let { id ->
                            session.cancelParams = CancelStreamParams(
                                params.apiKey,
                                params.groupId,
                                params.customHeaders,
                                id,
                                params.threadId
                            )
                        }
                    }

                    //处理 message 数据
                    if (streamData.objectType == "message") {
                        //提取音频地址，并在主线程分发
                        val voiceUrlList = streamData.content?.mapNotNull { it.audioFile?.value }
                        // A message with no audio file value gives an empty list and is ignored
                        // entirely, including for the first-message notice.
                        if (!voiceUrlList.isNullOrEmpty()) {
                            if (!session.messageReceived) {
                                // The flag is set only after the main-thread notice completes, so
                                // only the first message carrying audio triggers it within one
                                // startStream run.
                                withContext(Dispatchers.Main) { notifyFirstMessage(session) }
                                session.messageReceived = true
                            }
                            withContext(Dispatchers.Main) {
                                dispatchAudioMessages(session, voiceUrlList)
                            }
                        }
                    }
                }

            //收到状态码时结束流程
            val baseResp = data?.baseResp
            // Any non-null status code is handled here. For example, statusCode 0 after audio
            // arrived finishes the session, while statusCode 0 before any audio neither finishes
            // nor reports an error.
            if (baseResp?.statusCode != null) {
                // closing is set before finishOnMain suspends, so a later close or failure event
                // cannot finish the same session again.
                if (session.messageReceived && !session.closing) {
                    session.closing = true
                    StreamSession.finishOnMain(session)
                }
                // A non-zero code is reported even when the session was just finished above, so it
                // arrives after the end notification.
                if (baseResp.statusCode != 0) {
                    withContext(Dispatchers.Main) { handleStatusCode(session, baseResp) }
                }
            }

            Logger.log("voice_call_log") { "stream bean: $data" }
        }

        // Once audio was received, a close or failure counts as normal completion. Without audio,
        // the event goes to close handling. A session that is already closing does nothing.
        if (event.type == SseEventType.ON_CLOSED || event.type == SseEventType.ON_FAILURE) {
            // if messages were received, the session is finished instead of handling the close event.
            if (session.messageReceived && !session.closing) {
                session.closing = true
                StreamSession.finishOnMain(session)
            } else if (!session.messageReceived) {
                withContext(Dispatchers.Main) { handleCloseEvent(event, session) }
            }
        }
    }

}
