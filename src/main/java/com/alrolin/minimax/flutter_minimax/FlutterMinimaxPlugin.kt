/*
 * Bridges the "flutter_minimax" method channel to the MiniMaxManager singleton and opens two event
 * channels, one for voice-call events and one for recording events. onAttachedToEngine must run
 * before any method call, because it sets the lateinit context, channel and handlers. It also
 * hands both stream handlers to the manager, so the same objects that serve Dart listeners are the
 * ones the manager is given. onMethodCall maps each method name to a manager call. Most branches
 * reply success(null) at once, while sendVoiceCallMsgAndPlayAudio, createAssistant and
 * createThread pass the Result on for the manager to answer.
 */
package com.alrolin.minimax.flutter_minimax

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import unnamed.RecordHandler
import unnamed.VoiceCallHandler

class FlutterMinimaxPlugin: FlutterPlugin, MethodCallHandler {

  /**
   * Dart code must use these exact channel names to subscribe to the voice-call and recording
   * event streams.
   */
  private val STREAM_CHANNEL: String = "flutter_minimax/voice_call_event"
  private val RECORD_CHANNEL: String = "flutter_minimax/record_event"

  private var voiceCallEventChannel: EventChannel? = null
  private var recordEventChannel: EventChannel? = null

  private lateinit var context: Context
  private lateinit var voiceCallHandler: VoiceCallHandler
  private lateinit var recordHandler: RecordHandler
  private lateinit var channel: MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_minimax")
    context = flutterPluginBinding.applicationContext
    channel.setMethodCallHandler(this)


    voiceCallEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, STREAM_CHANNEL)
    recordEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, RECORD_CHANNEL)

    voiceCallHandler = VoiceCallHandler()
    recordHandler = RecordHandler()

    voiceCallEventChannel!!.setStreamHandler(voiceCallHandler)
    recordEventChannel!!.setStreamHandler(recordHandler)

    // This runs after both handlers exist and are registered, so the manager receives the same
    // instances the event channels use.
    MiniMaxManager.getInstance().initHandler(recordHandler, voiceCallHandler)

  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "init" -> {
        // {apiKey: "xxx", groupId: "xxx"}
        val isTest = call.argument<Boolean>("isTest")!!
        // A missing or null "isTest", "apiKey" or "groupId" makes !! throw before the manager's
        // init is reached.
        val apiKey = call.argument<String>("apiKey")!!
        val groupId = call.argument<String>("groupId")!!
        Log.d("FlutterMinimaxPlugin", "groupId: $groupId")
        MiniMaxManager.getInstance().init(context, isTest)
        result.success(null)
      }
      "startListen" -> {
        MiniMaxManager.getInstance().startListen()
        result.success(null)
      }
      "stopListen" -> {
        MiniMaxManager.getInstance().stopListen()
        result.success(null)
      }
      "isListening" -> {
        result.success(MiniMaxManager.getInstance().isListening())
      }
      "cancelVoiceCallMsgAndStopPlay" -> {
        MiniMaxManager.getInstance().cancelVoiceCallMsgAndStopPlay()
        result.success(null)
      }
      "sendVoiceCallMsgAndPlayAudio" -> {
        // The arguments are cast unchecked to a map, so a call whose arguments are not a map
        // throws ClassCastException here.
        val params = call.arguments as Map<String, Any>
        Log.d("FlutterMinimaxPlugin", "isListening params: $params")
        // The result is passed on; MiniMaxManager replies once the request has started.
        MiniMaxManager.getInstance().sendVoiceCallMsgAndPlayAudio(context, params, result)
      }
      "release" -> {
        // Any in-flight request and playback are cancelled and listening is stopped before
        // release.
        MiniMaxManager.getInstance().cancelVoiceCallMsgAndStopPlay()
        MiniMaxManager.getInstance().stopListen()
        MiniMaxManager.getInstance().release()
        result.success(null)
      }
      "createAssistant" -> {
        val params = call.arguments as Map<String, Any>
        Log.d("FlutterMinimaxPlugin", "createAssistant params: $params")
        MiniMaxManager.getInstance().createAssistant(params, result)

      }
      "createThread" -> {
        val params = call.arguments as Map<String, Any>
        Log.d("FlutterMinimaxPlugin", "createThread params: $params")
        MiniMaxManager.getInstance().createThread(params, result)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * Only the method and stream handlers are unregistered here; the manager is not released on
   * detach.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    voiceCallEventChannel?.setStreamHandler(null)
    recordEventChannel?.setStreamHandler(null)
  }
}
