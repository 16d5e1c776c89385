// Does the Flutter engine's part, under Robolectric, and no more: attaches both plug-ins, listens on
// their event streams, and delivers each call through the channels, printing answers and events.
// Inputs: -Dwav=<16-bit mono PCM WAV spoken into the microphone> -Dfirmware=<file> -Ddevice=<address>
package example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import assistantapi.AssistantApiServer
import com.alrolin.minimax.flutter_minimax.FlutterMinimaxPlugin
import com.example.flutter_phyota.FlutterPhyotaPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ExampleEngine {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val events = CopyOnWriteArrayList<Any?>()

    private fun runLooperUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    private fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        var answered = false
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result; answered = true }
            override fun notImplemented() { answer = "notImplemented"; answered = true }
        })
        runLooperUntil { answered }
        println("$channel.$method -> $answer")
        return answer
    }

    private fun awaitEvent(key: String, value: String) = runLooperUntil { events.any { (it as Map<*, *>)[key] == value } }

    @Test
    fun run() {
        val server = AssistantApiServer().start()
        app.getSharedPreferences("voice_call", Context.MODE_PRIVATE).edit().putString("base_url", server.url).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        for (plugin in listOf<FlutterPlugin>(FlutterMinimaxPlugin(), FlutterPhyotaPlugin())) {
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        }
        for (channel in listOf("flutter_minimax/voice_call_event", "flutter_minimax/record_event", "flutter_phyota/event")) {
            messenger.listen(channel, object : EventChannel.EventSink {
                override fun success(event: Any?) { events += event; println("$channel: $event") }
            })
        }

        val key = mapOf("apiKey" to "example-key", "groupId" to "example-group")
        call("flutter_minimax", "init", key + ("isTest" to false))
        val assistantId = call("flutter_minimax", "createAssistant", key + mapOf("name" to "helper",
            "description" to "a voice helper", "model" to "abab6.5s-chat", "instructions" to "answer briefly"))
        val threadId = call("flutter_minimax", "createThread", key)

        // The microphone speaks the WAV's samples in real time, then stays silent.
        val wav = File(System.getProperty("wav")).readBytes()
        val data = (0 until wav.size - 4).first { String(wav, it, 4) == "data" } + 8
        val samples = ByteBuffer.wrap(wav, data, wav.size - data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts * 1000L / 32000)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (samples.hasRemaining()) samples.get() else 0
                return sizeInShorts
            }
        })
        call("flutter_minimax", "startListen")
        call("flutter_minimax", "isListening")
        awaitEvent("state", "onRecordEnd")
        call("flutter_minimax", "stopListen")
        val recorded = (events.last() as Map<*, *>)["audioFile"]

        call("flutter_minimax", "sendVoiceCallMsgAndPlayAudio", key + mapOf("audioFilePath" to recorded,
            "threadId" to threadId, "assistantId" to assistantId, "voice_id" to "female-1", "model" to "abab6.5s-chat"))
        awaitEvent("state", "onAudioMsgPlayStart")
        call("flutter_minimax", "cancelVoiceCallMsgAndStopPlay")
        awaitEvent("state", "onComplete")
        call("flutter_minimax", "release")

        val address = System.getProperty("device")
        shadowOf(app.getSystemService(BluetoothManager::class.java)).addDevice(BluetoothProfile.GATT,
            BluetoothProfile.STATE_CONNECTED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
        call("flutter_phyota", "startOTA", mapOf("deviceAddress" to address, "filePath" to System.getProperty("firmware")))
        awaitEvent("type", "onProgress")
        call("flutter_phyota", "cancelOTA")
        runLooperUntil(300) { false }
        server.stop()
    }
}
