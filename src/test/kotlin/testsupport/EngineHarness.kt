/*
 * Lets plugin tests act as the engine. attach hands a plugin a binding over the shared messenger,
 * and call sends a method call and blocks until its Answer is done. listen collects a channel's
 * events into a thread-safe list. waitFor and idle advance Robolectric's main looper in step with
 * real time.
 */
package testsupport

import android.app.Application
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the engine's part for a test: attaches plug-ins, delivers calls, collects stream events. */
open class EngineHarness {
    val app: Application = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()

    class Answer : MethodChannel.Result {
        // value and notImplemented are written before the volatile done, so a thread that sees
        // done true also sees them.
        @Volatile var done = false
        var value: Any? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result; done = true }
        override fun notImplemented() { notImplemented = true; done = true }
    }

    fun attach(plugin: FlutterPlugin) = plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))

    fun listen(channel: String): MutableList<Map<*, *>> {
        // Copy-on-write so a test can iterate while events are added on another thread; an event
        // that is not a Map fails the cast.
        val events = CopyOnWriteArrayList<Map<*, *>>()
        messenger.listen(channel, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event as Map<*, *> }
        })
        return events
    }

    /**
     * An answer that never comes fails the call after waitFor's 15 s.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Answer =
        Answer().also { messenger.invokeMethod(channel, method, arguments, it); waitFor { it.done } }

    /** Runs the main looper, its clock kept about with real time, until [condition] holds. */
    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // On timeout it throws IllegalStateException carrying the last 15 log lines.
            check(System.currentTimeMillis() < end) { "timed out: " + org.robolectric.shadows.ShadowLog.getLogs().takeLast(15).joinToString("\n") { it.tag + " " + it.msg } }
            idle(10)
        }
    }

    fun idle(ms: Long) {
        // Sleeps in real time first, then moves the looper clock by the same amount, so delays
        // posted to the main looper fire about when they would in real time.
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun states(events: List<Map<*, *>>, key: String = "state") = events.map { it[key] }
}
