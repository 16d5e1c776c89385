/*
 * Drives the plugin's listening feature end to end under Robolectric. A fake microphone feeds
 * ShadowAudioRecord, calls go through the plugin's method channel, and record events are collected
 * from its event channel. Each test grants the record permission, initialises the SDK and points
 * its recording writer at the current files dir. It then starts listening and waits for
 * onRecordEnd, which every case treats as the final event. The tests check the event order, the
 * error given for short or failed recordings, and that the WAV holds exactly the microphone frames
 * from shortly before speech until after it.
 */
package com.alrolin.minimax.flutter_minimax

import android.Manifest
import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager
import com.garsaren.opensdk_android.voice_call.stream.RecordFileWriter
import com.garsaren.opensdk_android.voice_call.stream.RecordSession
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import testsupport.EngineHarness

@RunWith(RobolectricTestRunner::class)
class FlutterMinimaxListenTest : EngineHarness() {
    /** A microphone in real time: 20 ms frames, silent until [speechFrom], loud until [speechUntil]. */
    private class Microphone(val speechFrom: Int, val speechUntil: Int = Int.MAX_VALUE) : ShadowAudioRecord.AudioRecordSource {
        /**
         * Every frame handed to the recorder, in order. A frame's index is its number, which
         * decides whether it is loud, and the WAV test matches recorded audio against these.
         * Copy-on-write so the list can be read while it is being appended.
         */
        val frames = CopyOnWriteArrayList<ShortArray>()
        /**
         * A fixed seed gives the same samples on every run. Random loud frames also make each
         * frame findable by its content in speechThenSilenceIsRecordedAsWav.
         */
        private val random = Random(1)
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // One 20 ms sleep per read makes frames arrive at real-time pace. With the 640-sample
            // frames the WAV test expects, each frame is 20 ms of audio at 32 kHz.
            Thread.sleep(20)
            // The frame number is the count of frames handed out before this one, so speechFrom =
            // 15 makes frames 0 to 14 silent.
            val loud = frames.size in speechFrom until speechUntil
            // Loud samples fall in -8000..7999, while silent frames are all zeros; the WAV test
            // relies on the zeros to find the first loud frame.
            val frame = ShortArray(sizeInShorts) { if (loud) random.nextInt(-8000, 8000).toShort() else 0 }
            frames += frame
            frame.copyInto(audioData, offsetInShorts)
            // Reports the whole request as read, blocking or not.
            return sizeInShorts
        }
    }

    /**
     * Events from the record event channel in arrival order, made anew in setUp for each test.
     */
    private lateinit var events: MutableList<Map<*, *>>

    @Before
    fun setUp() {
        // Granted here for every test; microphoneThatDoesNotStartIsReported takes it back to make
        // the recorder fail.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        attach(FlutterMinimaxPlugin())
        events = listen("flutter_minimax/record_event")
        minimax("init", mapOf("isTest" to true, "apiKey" to "key-1", "groupId" to "group-1"))
        // The SDK keeps its record session for the process, and its writer the files dir it first
        // saw; each test here has a new files dir.
        val session = MMVoiceCallManager::class.java.getDeclaredField("recordManager\$delegate")
            .apply { isAccessible = true }.get(MMVoiceCallManager) as Lazy<*>
        // Reading value builds the session if the lazy has not run yet.
        val writer = (session.value as RecordSession).fileWriter
        // dirFile holds a Lazy, so the folder is set wrapped in lazyOf. The WAV test then expects
        // its file in this test's filesDir/audiomsg.
        RecordFileWriter::class.java.getDeclaredField("dirFile").apply { isAccessible = true }
            .set(writer, lazyOf(File(app.filesDir, "audiomsg")))
    }

    @After
    fun tearDown() {
        // Stops any recording still running so the next test starts idle.
        minimax("stopListen")
        // Detaches the fake microphone from ShadowAudioRecord so no later test reads from it.
        ShadowAudioRecord.clearSource()
    }

    private fun minimax(method: String, arguments: Any? = null) = call("flutter_minimax", method, arguments)

    private fun listenTo(microphone: Microphone) {
        // The source is set before startListen because the recorder may read its first frame at
        // once.
        ShadowAudioRecord.setSource(microphone)
        // startListen answers null; the outcome arrives only as events.
        assertEquals(null, minimax("startListen").value)
    }

    private fun recordEnd(): Map<*, *> {
        // Polls up to 15 s, running the main looper, until onRecordEnd arrives. It then takes the
        // last event, relying on onRecordEnd being the final event of a recording.
        waitFor { events.any { it["state"] == "onRecordEnd" } }
        return events.last()
    }

    @Test
    fun startListenThenStopListenBeforeSpeechIsTooShort() {
        // Speech never starts, so every frame is silent and no recording begins.
        listenTo(Microphone(speechFrom = Int.MAX_VALUE))
        waitFor { events.isNotEmpty() }
        assertEquals(mapOf("state" to "onListenStart"), events[0])
        assertEquals(true, minimax("isListening").value)
        minimax("stopListen")
        // Stopping before any speech ends with TOO_SHORT and an empty file path.
        assertEquals(mapOf("state" to "onRecordEnd", "success" to false, "error" to "TOO_SHORT", "audioFile" to ""), recordEnd())
        assertEquals(false, minimax("isListening").value)
    }

    @Test
    fun speechThenSilenceIsRecordedAsWav() {
        // Frames 15 to 79 are loud: 65 frames, about 1.3 s of speech. The silence after them ends
        // the recording without stopListen.
        val microphone = Microphone(speechFrom = 15, speechUntil = 80)
        listenTo(microphone)
        val end = recordEnd()
        assertEquals(listOf("onListenStart", "onRecordStart", "onRecordEnd"), states(events))
        assertEquals(true, end["success"])
        assertEquals("", end["error"])
        val wav = File(end["audioFile"] as String)
        assertEquals(File(app.filesDir, "audiomsg").path, wav.parent)
        assertTrue(wav.name.endsWith(".wav"))
        assertEquals(false, minimax("isListening").value)

        val bytes = wav.readBytes()
        // The 44-byte header is read little-endian, as RIFF fields are stored.
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF chunk size counts every byte after the first 8.
        assertEquals(bytes.size - 8, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        // Format 1 (PCM) and 1 channel.
        assertEquals(listOf(1, 1), listOf(header.getShort(20).toInt(), header.getShort(22).toInt()))
        // 32000 samples a second, and byte rate 64000 = 32000 × 1 channel × 2 bytes.
        assertEquals(listOf(32000, 64000), listOf(header.getInt(24), header.getInt(28)))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(bytes, 36, 4))
        // The data size is everything after the 44-byte header.
        assertEquals(bytes.size - 44, header.getInt(40))

        // the samples are whole microphone frames: a few from before speech, then all of it
        val samples = ShortArray((bytes.size - 44) / 2).also {
            ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it)
        }
        // Cuts the samples into 640-sample chunks, 20 ms at 32 kHz each, the size of one
        // microphone frame.
        val recorded = samples.toList().chunked(640).map { it.toShortArray() }
        val loud = recorded.indexOfFirst { frame -> frame.any { it != 0.toShort() } }
        // Finds the microphone frame equal to the first loud recorded frame, then steps back by
        // that frame's position to get the number of the first recorded frame. For example,
        // recorded[3] equal to frames[15] gives first = 12.
        val first = microphone.frames.indexOfFirst { it.contentEquals(recorded[loud]) } - loud
        // Each recorded frame must be the next microphone frame, with none dropped, doubled or
        // changed.
        recorded.forEachIndexed { i, frame -> assertArrayEquals(microphone.frames[first + i], frame) }
        // Between 1 and 6 silent frames (20 to 120 ms) are kept ahead of loud frame 15.
        assertTrue(first in 15 - 6 until 15)
        // The recording must run at least through frame 79, the last loud one.
        assertTrue(first + recorded.size >= 80)
    }

    @Test
    fun recordingRules() {
        // stopped before the minimum time of speech
        listenTo(Microphone(speechFrom = 5))
        // Speech starts at frame 5, and stopping as soon as onRecordStart arrives comes before the
        // minimum speech time has passed.
        waitFor { events.any { it["state"] == "onRecordStart" } }
        minimax("stopListen")
        assertEquals("TOO_SHORT", recordEnd()["error"])

        // speech that goes on is ended by the max-time stop
        events.clear()
        // speechUntil stays at Int.MAX_VALUE, so speech never ends on its own.
        listenTo(Microphone(speechFrom = 5))
        waitFor { events.any { it["state"] == "onRecordStart" } }
        // About 1.1 s of real time with the main looper kept in step.
        repeat(110) { idle(10) }
        assertTrue(events.none { it["state"] == "onRecordEnd" })
        // Jumps the main looper clock 60 s ahead at once, so the max-time stop scheduled there
        // fires though little real time passes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60))
        val end = recordEnd()
        assertEquals(true, end["success"])
        // More than 44 + 50 × 1280 = 64044 bytes means over 50 frames of 1280 bytes, i.e. over one
        // second of audio.
        assertTrue(File(end["audioFile"] as String).length() > 44 + 1000 / 20 * 1280)

        // no file can be opened for the speech: the recording still ends, without a file
        events.clear()
        // Replaces the audiomsg folder with an empty plain file of the same name, so nothing can
        // be created inside it.
        File(app.filesDir, "audiomsg").apply { deleteRecursively(); writeText("") }
        listenTo(Microphone(speechFrom = 5, speechUntil = 60))
        // Ends unsuccessful with an empty error, unlike the TOO_SHORT case.
        assertEquals(mapOf("state" to "onRecordEnd", "success" to false, "error" to "", "audioFile" to ""), recordEnd())
    }

    @Test
    fun microphoneThatDoesNotStartIsReported() {
        // Without the permission the recorder cannot start.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        minimax("startListen")
        // startListen still leads to onRecordEnd, carrying START_RECORDER_ERROR.
        assertEquals(mapOf("state" to "onRecordEnd", "success" to false, "error" to "START_RECORDER_ERROR", "audioFile" to ""), recordEnd())
        assertEquals(false, minimax("isListening").value)
    }
}
