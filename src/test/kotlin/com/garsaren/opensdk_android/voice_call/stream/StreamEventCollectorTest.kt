/*
 * Feeds events straight to StreamEventCollector and VoiceCallEventRelay under Robolectric. Each
 * VoiceCallMsgListener callback is recorded as a short string, so a test can assert the exact
 * sequence. One relay per test supplies the StreamSession the collector writes into. SSE events
 * are emitted in order inside a coroutine on Dispatchers.IO while the test thread runs the main
 * looper until that coroutine ends. Tests cover the run id kept for cancelling, the trace id, a
 * close with no messages, answers sent back to back, and speech interrupting playback.
 */
package com.garsaren.opensdk_android.voice_call.stream

import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager
import com.garsaren.opensdk_android.voice_call.bean.StreamParams
import com.garsaren.opensdk_android.voice_call.event.SseEvent
import com.garsaren.opensdk_android.voice_call.event.SseEventType
import com.garsaren.opensdk_android.voice_call.listener.AudioEndReason
import com.garsaren.opensdk_android.voice_call.listener.VoiceCallMsgListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.EngineHarness

@RunWith(RobolectricTestRunner::class)
class StreamEventCollectorTest : EngineHarness() {
    init {
        // Kotlin runs initialisers in declaration order, so the manager is initialised before the
        // relay below is built.
        MMVoiceCallManager.init(app)
    }
    private val calls = mutableListOf<String>()
    private val relay = VoiceCallEventRelay().apply {
        msgListener = object : VoiceCallMsgListener {
            override fun onTraceId(traceId: String) { calls += "traceId $traceId" }
            override fun onRequestStart() { calls += "start" }
            override fun onRequestError(errorCode: Int, errorMsg: String) { calls += "error $errorCode" }
            override fun onAudioMsgReceived() { calls += "received" }
            override fun onAudioMsgPlayStart() { calls += "playStart" }
            // Shows the error when there is one, else success: "playEnd true" or "playEnd
            // BY_INTERRUPTED".
            override fun onAudioMsgPlayEnd(success: Boolean, error: AudioEndReason?) { calls += "playEnd ${error ?: success}" }
            override fun onComplete() { calls += "complete" }
        }
    }
    private val session = relay.streamSession
    /**
     * No run id here; the stream's run event supplies it, and the cancel params are built from
     * these values.
     */
    private val params = StreamParams(apiKey = "key-1", groupId = "group-1", stream = 2, assistantId = "asst_1", threadId = "thread_1")

    private fun collect(vararg events: SseEvent) {
        // The collector gets the launching coroutine as its scope and receives the events one
        // after another.
        val job = CoroutineScope(Dispatchers.IO).launch {
            val collector = StreamEventCollector(this, session, params)
            events.forEach { collector.emit(it) }
        }
        // Keeps running the main looper meanwhile, so callbacks posted there are delivered.
        waitFor { job.isCompleted }
    }

    @Test
    fun runIdIsKeptForCancelAndTraceIdPassedOn() {
        // A minimal OkHttp Response carrying the Trace-Id header, used as the open event's
        // response.
        val opened = Response.Builder().request(Request.Builder().url("http://127.0.0.1/").build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").header("Trace-Id", "trace_9").build()
        collect(
            SseEvent(SseEventType.ON_OPEN, null, opened),
            SseEvent(SseEventType.ON_EVENT, """{"data":{"id":"run_9","object":"run"}}""", null)
        )
        // Only onTraceId fires; the open and run events report neither a start nor a completion.
        assertEquals(listOf("traceId trace_9"), calls)
        val cancel = session.cancelParams!!
        // The cancel params combine the run id from the event with the key, group and thread from
        // params.
        assertEquals(listOf("key-1", "group-1", "run_9", "thread_1"), listOf(cancel.apiKey, cancel.groupId, cancel.runId, cancel.threadId))
    }

    @Test
    fun closeWithoutMessagesIsReported() {
        collect(SseEvent(SseEventType.ON_CLOSED, null, null))
        // A close with no message gives error -1, then complete.
        assertEquals(listOf("error -1", "complete"), calls)
    }

    @Test
    fun anAnswerStillPlayingOutIsReportedEndedWhenTheNextOneStarts() {
        relay.sendMessage("msg_1", ByteArray(4000) { 1 }, true)
        relay.sendMessage("msg_2", ByteArray(4000) { 2 }, true)
        // Waits for all five expected callbacks before comparing.
        waitFor { calls.size >= 5 }
        // The first answer ends (playEnd, complete) before the second answer's playStart.
        assertEquals(listOf("playEnd true", "complete", "playStart", "playEnd true", "complete"), calls)
    }

    @Test
    fun onlySpeechOverAStartedAnswerInterruptsItsPlayback() {
        relay.sendMessage("msg_1", ByteArray(4000) { 1 }, false)
        waitFor { "playStart" in calls }
        // End of stream without speech changes nothing.
        relay.notifyVadResult(speech = false, endOfStream = true, streamStarted = false)
        // Speech before the stream has started does not interrupt.
        relay.notifyVadResult(speech = true, endOfStream = false, streamStarted = false)
        relay.notifyVadResult(speech = true, endOfStream = false, streamStarted = true)
        // Only the third call interrupts, and playback ends BY_INTERRUPTED.
        assertEquals(listOf("playStart", "playEnd BY_INTERRUPTED", "complete"), calls)
    }
}
