package unnamed

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

/**
 * An event stream to Dart: events are posted to the main thread, and nothing is sent without a
 * listener.
 */
open class MapStreamHandler : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        handler.removeCallbacksAndMessages(null)
    }

    fun success(map: Map<String, Any?>) {
        handler.post { eventSink?.success(map) }
    }
}

/** Record events of flutter_minimax/record_event. */
class RecordHandler : MapStreamHandler()

/** Voice call events of flutter_minimax/voice_call_event. */
class VoiceCallHandler : MapStreamHandler()
