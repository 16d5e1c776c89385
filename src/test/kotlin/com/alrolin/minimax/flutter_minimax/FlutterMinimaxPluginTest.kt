/*
 * Tests the plugin's assistant and voice-call methods against a local AssistantApiServer. The
 * server's URL is written into the SDK's network preferences before the plugin is attached and
 * initialised. Calls go through the plugin's method channel and voice-call events are collected
 * from its event channel. The server records every request and every id it hands out, so tests can
 * check what the SDK sent. A send creates an assistant, plus a thread unless one is given, and
 * posts an audio file. The server streams that audio back, so its bytes can be compared with what
 * the player received.
 */
package com.alrolin.minimax.flutter_minimax

import android.content.Context
import android.net.Uri
import assistantapi.AssistantApiServer
import com.garsaren.opensdk_android.voice_call.MMVoiceCallNetworkConfigImpl
import com.garsaren.opensdk_android.voice_call.c.StreamAudioPlayer
import com.google.android.exoplayer2.ExoPlayer
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.EngineHarness

@RunWith(RobolectricTestRunner::class)
class FlutterMinimaxPluginTest : EngineHarness() {
    /**
     * Built and started per test instance, and JUnit makes a new instance for each test, so each
     * test has its own port and ids.
     */
    private val server = AssistantApiServer().start()
    private lateinit var events: MutableList<Map<*, *>>
    /**
     * Merged into most calls' arguments. Entries added later with + win, which is how send and
     * createAssistant put in their own apiKey.
     */
    private val key = mapOf("apiKey" to "key-1", "groupId" to "group-1")
    /**
     * The event expected when playback ends normally.
     */
    private val playEnd = mapOf("state" to "onAudioMsgPlayEnd", "success" to true, "reason" to "")
    /**
     * The event order of one successful send, from request to completion.
     */
    private val fullSequence = listOf("onRequestStart", "onAudioMsgReceived", "onAudioMsgPlayStart", "onAudioMsgPlayEnd", "onComplete")

    @Before
    fun setUp() {
        // commit writes synchronously, so the URL is stored before the plugin is attached and
        // initialised below.
        app.getSharedPreferences(MMVoiceCallNetworkConfigImpl.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(MMVoiceCallNetworkConfigImpl.KEY_BASE_URL, server.url).commit()
        attach(FlutterMinimaxPlugin())
        events = listen("flutter_minimax/voice_call_event")
        // init answers null on success.
        assertNull(minimax("init", key + ("isTest" to true)).value)
    }

    @After
    fun tearDown() {
        // Besides freeing the player, release stops listening and empties the audio cache, as
        // releaseStopsListeningAndClearsTheAudioCache checks.
        minimax("release")
        server.stop()
    }

    private fun minimax(method: String, arguments: Any? = null) = call("flutter_minimax", method, arguments)

    /**
     * Answers the new assistant id, or null when the server refuses the request.
     */
    private fun createAssistant(apiKey: String = "key-1") = minimax("createAssistant", key + mapOf(
        "apiKey" to apiKey, "name" to "helper", "description" to "answers briefly",
        "model" to "abab6.5s-chat", "instructions" to "be kind"
    )).value as String?

    private fun audioFile(bytes: Int) = File(app.filesDir, "speech_$bytes.wav").apply { writeBytes(Random(bytes).nextBytes(bytes)) }

    /**
     * Every send creates an assistant with the default key, even when apiKey is overridden,
     * because createAssistant() is called without arguments. A thread is created only when
     * threadId is null.
     */
    private fun send(path: String, apiKey: String = "key-1", threadId: String? = null): EngineHarness.Answer {
        val thread = threadId ?: minimax("createThread", key).value as String
        return minimax("sendVoiceCallMsgAndPlayAudio", key + mapOf(
            "apiKey" to apiKey, "audioFilePath" to path, "threadId" to thread,
            "assistantId" to (createAssistant() ?: ""), "voice_id" to "female-1", "model" to "abab6.5s-chat"
        ))
    }

    /**
     * Waits up to 15 s for onComplete, the final event of every send here.
     */
    private fun completes() = waitFor { events.any { it["state"] == "onComplete" } }

    private fun played(): ByteArray {
        // Reads StreamAudioPlayer's static exoPlayer field by reflection (hence get(null)) and
        // returns the bytes recorded as played.
        val field = StreamAudioPlayer::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }
        return (field.get(null) as ExoPlayer).played.toByteArray()
    }

    @Test
    fun createAssistantSendsTheFieldsAndAnswersTheHandedOutId() {
        val id = createAssistant()
        // The last request is the create call itself.
        val request = server.received.last()
        assertEquals("/v1/assistants/create", request.path)
        // The server builds ids as prefix_number, e.g. asst_1.
        assertEquals("asst", id!!.substringBefore('_'))
        assertEquals("Bearer key-1", request.headers.getFirst("Authorization"))
        assertEquals(listOf("helper", "answers briefly", "abab6.5s-chat", "be kind"),
            listOf("name", "description", "model", "instructions").map { request.body.get(it).asString })
        // GroupId comes from init, and a unix value is added to every request's query.
        assertTrue(request.query!!.contains("GroupId=group-1") && request.query!!.contains("unix="))
        // 32 characters is the length of an MD5 hex digest; InterceptorRulesTest shows how yy is
        // computed.
        assertEquals(32, request.headers.getFirst("yy").length)
    }

    @Test
    fun createAssistantRefusedAnswersNull() {
        // With an empty key the server answers base_resp 1004, and the plugin then answers null.
        assertNull(createAssistant(apiKey = ""))
    }

    @Test
    fun createThreadAnswersTheHandedOutId() {
        val id = minimax("createThread", key).value as String
        assertEquals("/v1/threads/create", server.received.last().path)
        assertTrue(id.startsWith("thread_"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method gets notImplemented instead of a value.
        assertTrue(minimax("dance").notImplemented)
    }

    @Test
    fun sendPlaysTheStreamedAnswerAndCompletes() {
        val file = audioFile(20000)
        // done is true because the method call answers at once; playback is reported later through
        // events.
        assertTrue(send(file.path).done)
        completes()
        assertEquals(fullSequence, states(events))
        // events[3] is the onAudioMsgPlayEnd of fullSequence.
        assertEquals(playEnd, events[3])
        // The server streams back the audio it was sent, so the played bytes must equal the file's
        // bytes.
        assertArrayEquals(file.readBytes(), played())
    }

    @Test
    fun twoSendsInARowEachCompleteAndContentUriIsRead() {
        send(audioFile(12000).path)
        completes()
        // Cleared so the second send's events are checked alone.
        events.clear()
        val bytes = Random(7).nextBytes(9000)
        val uri = Uri.parse("content://com.garvora.bananasome.files/speech.wav")
        // Robolectric's content resolver answers this URI with the given stream, so the plugin has
        // to read the path through the content resolver.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        send(uri.toString())
        completes()
        assertEquals(fullSequence, states(events))
        assertArrayEquals(bytes, played())
    }

    @Test
    fun errorsEndWithRequestErrorThenComplete() {
        // over StreamSession's size limit (60 s at 32 kHz): refused before any request
        send(audioFile(3_900_000).path, threadId = "thread_x")
        completes()
        assertEquals(listOf("onRequestStart", "onRequestError", "onComplete"), states(events))
        // At 16-bit samples, 60 s at 32 kHz is 60 × 32000 × 2 = 3,840,000 bytes, just under
        // 3,900,000. The refusal is reported with code -1.
        assertEquals(-1, events[1]["errorCode"])
        // thread_x does not exist on the server; no run request shows the file was refused before
        // any request went out.
        assertFalse(server.received.any { it.path == "/v1/threads/run/create_stream" })

        events.clear()
        // The empty key applies to the send only; the assistant inside send is still created with
        // key-1.
        send(audioFile(100).path, apiKey = "", threadId = "thread_x")
        completes()
        assertEquals(listOf("onRequestStart", "onRequestError", "onComplete"), states(events))
        // 1004, with a message naming Bearer, is what the server returns for a missing key.
        assertEquals(1004, events[1]["errorCode"])
        assertTrue((events[1]["errorMsg"] as String).contains("Bearer"))

        events.clear()
        // With the server gone the connection itself fails, and that still gives onRequestError
        // followed by onComplete.
        server.stop()
        send(audioFile(100).path, threadId = "thread_x")
        completes()
        assertEquals(listOf("onRequestStart", "onRequestError", "onComplete"), states(events))
    }

    @Test
    fun cancelWhilePlayingCancelsTheRunAndEndsPlayback() {
        // At two hex digits per byte, 200000 bytes come back as 50 chunks of 8000 digits sent 20
        // ms apart. That is about a second of streaming, so the run is still going when playback
        // starts.
        send(audioFile(200000).path)
        waitFor { events.any { it["state"] == "onAudioMsgPlayStart" } }
        minimax("cancelVoiceCallMsgAndStopPlay")
        completes()
        // Awaited on its own, since the cancel request need not arrive before onComplete.
        waitFor { server.received.any { it.path == "/v1/threads/run/cancel" } }
        val runId = server.received.last { it.path == "/v1/threads/run/cancel" }.body.get("run_id").asString
        // The cancel must name the latest run the server handed out.
        assertEquals(server.handedOut.last { it.startsWith("run_") }, runId)
        // Interrupted playback ends with success false and reason interrupted.
        assertEquals(mapOf("state" to "onAudioMsgPlayEnd", "success" to false, "reason" to "interrupted"),
            events.first { it["state"] == "onAudioMsgPlayEnd" })
        assertEquals("onComplete", events.last()["state"])
    }

    @Test
    fun releaseStopsListeningAndClearsTheAudioCache() {
        // Needed so startListen can open the recorder.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val cache = File(app.filesDir, "audiomsg").apply { mkdirs() }
        // A leftover file that release must delete.
        File(cache, "old.wav").writeText("old")
        minimax("startListen")
        assertEquals(true, minimax("isListening").value)
        minimax("release")
        assertEquals(false, minimax("isListening").value)
        // The folder itself stays; only its contents go.
        assertTrue(cache.listFiles()!!.isEmpty())
        // the released player is built anew for the next answer
        send(audioFile(5000).path)
        completes()
        assertEquals(fullSequence, states(events))
    }
}
