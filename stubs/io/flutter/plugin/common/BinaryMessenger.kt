// Stand-in for the Flutter engine's Android embedding (the host of the plugins): the messenger
// keeps, by channel name, the handlers that channels set, so a caller can deliver method calls and
// listen to event streams as the engine would.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler?>()

    /** Delivers a method call on [channel], as the engine does for a Dart invokeMethod. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Starts listening on an event [channel], as a Dart receiveBroadcastStream().listen does. */
    fun listen(channel: String, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(null, sink)
    }

    fun cancel(channel: String) {
        streamHandlers[channel]?.onCancel(null)
    }
}
