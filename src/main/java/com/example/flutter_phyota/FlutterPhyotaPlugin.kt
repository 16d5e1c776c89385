/*
 * Exposes OTA start and cancel over the "flutter_phyota" method channel and registers an
 * EventHandler as the stream handler of the "flutter_phyota/event" channel. That EventHandler is
 * built with the application context in onAttachedToEngine and also receives the startOTA and
 * cancelOTA calls, so attachment must happen before either method is called.
 */
package com.example.flutter_phyota

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import unnamed.EventHandler

class FlutterPhyotaPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private var eventChannel: EventChannel? = null
    private var eventHandler: EventHandler? = null
    private val EVENT_CHANNEL = "flutter_phyota/event"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_phyota")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL)
        eventHandler = EventHandler(flutterPluginBinding.applicationContext)
        eventChannel!!.setStreamHandler(eventHandler)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "startOTA" -> {
                // Both arguments are read as nullable, and the !! on the next line throws if
                // either is absent. Because ?. skips the whole call, including its arguments, a
                // null eventHandler means no throw and nothing happens.
                val address = call.argument<String?>("deviceAddress")
                val filePath = call.argument<String?>("filePath")
                eventHandler?.startOTA(address!!, filePath!!)
                // Replies 1 as soon as startOTA returns, so the reply carries no outcome of the
                // update itself.
                result.success(1)
            }

            "cancelOTA" -> {
                eventHandler?.cancelOTA()
                result.success(1)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
    }
}
