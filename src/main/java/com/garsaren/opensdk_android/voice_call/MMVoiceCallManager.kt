/*
 * A singleton that puts every voice-call operation behind an init step, which checks the VAD
 * limits, stores a VoiceCallConfig and sets up networking. After init, callers create assistants
 * and threads with blocking JSON POSTs. They capture speech through a VAD-driven recorder with
 * startListen and stopListen, and send messages whose streamed replies run in a relay session
 * launched on the IO dispatcher. Each new send cancels the previous stream first, and release
 * cancels the current stream, frees the player and clears cached audio. Every method except
 * isListening and setIsTest returns early, or returns null, until an init call has succeeded.
 */
package com.garsaren.opensdk_android.voice_call

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.konovalov.vad.webrtc.Vad
import com.garsaren.opensdk_android.network.NetworkManager
import com.garsaren.opensdk_android.voice_call.audio.AudioSink
import com.garsaren.opensdk_android.voice_call.bean.AssistantBean
import com.garsaren.opensdk_android.voice_call.bean.AssistantParams
import com.garsaren.opensdk_android.voice_call.bean.CancelStreamParams
import com.garsaren.opensdk_android.voice_call.bean.StreamParams
import com.garsaren.opensdk_android.voice_call.bean.ThreadBean
import com.garsaren.opensdk_android.voice_call.bean.ThreadParams
import com.garsaren.opensdk_android.voice_call.config.RecordSampleRate
import com.garsaren.opensdk_android.voice_call.config.VoiceCallConfig
import com.garsaren.opensdk_android.voice_call.config.frameSize
import com.garsaren.opensdk_android.voice_call.config.toVadSampleRate
import com.garsaren.opensdk_android.voice_call.listener.RecordError
import com.garsaren.opensdk_android.voice_call.listener.RecordListener
import com.garsaren.opensdk_android.voice_call.listener.VoiceCallMsgListener
import com.garsaren.opensdk_android.voice_call.stream.RecordSession
import com.garsaren.opensdk_android.voice_call.stream.RecordState
import com.garsaren.opensdk_android.voice_call.stream.StreamSession
import com.garsaren.opensdk_android.voice_call.stream.VoiceCallEventRelay
import com.garsaren.opensdk_android.voice_call.stream.VoiceCallStreamManager
import com.garsaren.opensdk_android.voice_call.util.AudioCacheManager
import com.garsaren.opensdk_android.voice_call.util.CancelStreamJsonMapper
import com.garsaren.opensdk_android.voice_call.util.LogOptions
import com.garsaren.opensdk_android.voice_call.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object MMVoiceCallManager {

  var isDebug: Boolean = false
  const val VOICE_CALL_LOG = "voice_call_log"

  /**
   * Assigned only by a successful init, so reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  internal lateinit var applicationContext: Context
  private var isTest: Boolean = false
  /**
   * Set only after every check in init passes. A later init that fails its checks returns before
   * any assignment, so the earlier config and flag stay in place.
   */
  private var hasInit = false

  // 录音管理器
  private val recordManager: RecordSession by lazy { RecordSession() }

  // 音频流通道
  private val streamRequestManager: VoiceCallEventRelay by lazy { VoiceCallEventRelay() }

  /**
   * Read by startListen for the sample rate, which is safe only because startListen checks hasInit
   * first.
   */
  internal lateinit var voiceCallConfig: VoiceCallConfig

  /**
   * 功能描述：voice call sdk 初始化
   * @param applicationContext 上下文.
   * @param recordSampleRate 采样率，默认16k.
   * @param vadVolume 用于调整录音起始点的音量，默认为55，可调范围为[30, 100].
   * @param vadTimeout 录制时长（包含持续录音等待时间），默认值为1500ms，录制时长 >= 0.
   * @param vadMaxTime 录制最大时长，默认值为 60s，最大时长 >= 1000ms.
   * @return 是否初始化成功.
   */
  fun init(
    applicationContext: Context,
    recordSampleRate: RecordSampleRate = RecordSampleRate.SAMPLE_RATE_16K,
    vadVolume: Int = 55,
    vadTimeout: Long = 1500,
    vadMaxTime: Long = 60 * 1000
  ): Boolean {
    // Out-of-range values return false and store nothing. For example, vadVolume 25 or vadMaxTime
    // 999 is rejected, while vadTimeout 0 and vadMaxTime 1000 are accepted.
    if (vadVolume < 30 || vadVolume > 100) return false
    if (vadTimeout < 0) return false
    if (vadMaxTime < 1 * 1000) return false
    this@MMVoiceCallManager.applicationContext = applicationContext
    voiceCallConfig = VoiceCallConfig(
      recordSampleRate = recordSampleRate,
      vadVolume = vadVolume,
      vadTimeout = vadTimeout,
      vadMaxTime = vadMaxTime
    )
    NetworkManager.initNetwork(MMVoiceCallNetworkConfigImpl(applicationContext))
    hasInit = true
    return true
  }

  // 创建助手
  @Throws(Exception::class)
  fun createAssistant(params: AssistantParams): AssistantBean? {
    // A null result means either that init has not run or that the request failed.
    if (!hasInit) return null
    var res: AssistantBean? = null
    val queries = mapOf("GroupId" to params.groupId)
    val body = CancelStreamJsonMapper.toJson(params)
    val headers = mutableMapOf(
      "Authorization" to "Bearer ${params.apiKey}",
      "Content-Type" to "application/json"
    )
    // Custom headers are added after the defaults, so a custom Authorization or Content-Type entry
    // replaces the default one.
    headers.putAll(params.customHeaders)
    try {
      // execute() runs synchronously, so the calling thread blocks until the reply or a failure
      // arrives.
      val response = NetworkManager.apiService.postJson(
        "/v1/assistants/create",
        queries,
        body,
        headers,
        null
      ).execute()
      // 成功时取 body，否则取 errorBody
      val json = response.body() ?: response.errorBody()?.string()
      // An error body is parsed into the same AssistantBean type, so a non-2xx reply can still
      // produce an object rather than null.
      res = NetworkManager.gson.fromJson(json, object : TypeToken<AssistantBean>() {}.type)
    } catch (e: Exception) {
      // Exceptions from the request or from parsing are printed and handed to
      // handleNetworkException, and res stays null.
      e.printStackTrace()
      NetworkManager.handleNetworkException(e, "/v1/assistants/create")
    }
    return res
  }

  /**
   * Same flow as createAssistant, sent to the threads endpoint and parsed into a ThreadBean.
   */
  @Throws(Exception::class)
  fun createThread(params: ThreadParams): ThreadBean? {
    if (!hasInit) return null
    var res: ThreadBean? = null
    val queries = mapOf("GroupId" to params.groupId)
    val body = CancelStreamJsonMapper.toJson(params)
    val headers = mutableMapOf(
      "Authorization" to "Bearer ${params.apiKey}",
      "Content-Type" to "application/json"
    )
    headers.putAll(params.customHeaders)
    try {
      val response = NetworkManager.apiService.postJson(
        "/v1/threads/create",
        queries,
        body,
        headers,
        null
      ).execute()
      // 成功时取 body，否则取 errorBody
      val json = response.body() ?: response.errorBody()?.string()
      res = NetworkManager.gson.fromJson(json, object : TypeToken<ThreadBean>() {}.type)
    } catch (e: Exception) {
      e.printStackTrace()
      NetworkManager.handleNetworkException(e, "/v1/threads/create")
    }
    return res
  }

  fun startListen(listener: RecordListener) {
    if (!hasInit) return
    recordManager.listener = listener
    // Clears frames left from any earlier session so they are not mixed into the new recording.
    recordManager.fileWriter.frameBuffer.clean()
    val vadRecorder = recordManager.recorder
    vadRecorder.session = recordManager
    // 已有 VAD 实例时先释放
    if (vadRecorder.vad != null) {
      recordManager.recorder.release()
    }
    val sampleRate = voiceCallConfig.recordSampleRate.toVadSampleRate()
    // The frame size is derived from the chosen sample rate. Speech must last 50 ms before it
    // counts as started, and 300 ms of silence ends it.
    vadRecorder.vad = Vad.builder()
      .setSampleRate(sampleRate)
      .setFrameSize(sampleRate.frameSize())
      .setMode(RecordSession.getVadMode())
      .setSilenceDurationMs(300)
      .setSpeechDurationMs(50)
      .build()
    vadRecorder.sink = AudioSink(vadRecorder) {}
    // This only gives a non-null local for the start call, since vad was just assigned.
    val vad = vadRecorder.vad ?: return
    vadRecorder.state = RecordState.Init
    // On success the start time is reset to 0 and onListenStart fires. Otherwise the listener gets
    // onRecordEnd with START_RECORDER_ERROR.
    if (vadRecorder.sink?.start(vad.sampleRate.value, vad.frameSize.value) == true) {
      vadRecorder.recordStartTime = 0L
      vadRecorder.session?.listener?.onListenStart()
      return
    }
    vadRecorder.session?.listener?.onRecordEnd(false, RecordError.START_RECORDER_ERROR, null)
  }

  fun stopListen() {
    if (!hasInit) return
    recordManager.recorder.handleRecordEnd(false)
  }

  /**
   * 函数描述：是否正在录音
   */
  fun isListening(): Boolean {
    // Returns false when no sink exists yet, which is the case before the first startListen.
    return recordManager.recorder.sink?.isRecording ?: false
  }

  fun sendVoiceCallMsgAndPlayAudio(
    params: StreamParams,
    listener: VoiceCallMsgListener
  ) {
    if (!hasInit) {
      return
    }
    streamRequestManager.msgListener = listener
    val streamSession: StreamSession = streamRequestManager.streamSession
    Logger.log(VOICE_CALL_LOG, LogOptions(true, 1)) { "sendVoiceCallMsgAndPlayAudio: $params" }
    // 先取消上一次的请求
    streamSession.streamRequestManager.cancelStream(streamSession.cancelParams?.copy())
    val content = params.messages?.firstOrNull()?.content
    // A missing message or missing content is checked as an empty string. A rejected request still
    // delivers onRequestStart, onRequestError(-1, …) and onComplete in that order.
    if (!StreamSession.isWithinMaxSize(content ?: "")) {
      streamSession.streamRequestManager.msgListener?.let {
        it.onRequestStart()
        it.onRequestError(-1, "audio hex length is too long")
        it.onComplete()
      }
      return
    }
    // Resets the per-request flags. The temporary id is "temp_" followed by the current epoch
    // milliseconds.
    streamSession.isCancelled = false
    streamSession.isFinished = false
    streamSession.cancelParams = null
    streamSession.tempMsgId = "temp_" + System.currentTimeMillis()
    streamSession.streamRequestManager.msgListener?.onRequestStart()
    // Each send launches in a new IO scope. The job is stored on the session.
    streamSession.job = CoroutineScope(Dispatchers.IO).launch {
      streamSession.startStream(params)
    }
  }

  fun cancelVoiceCallMsgAndStopPlay(params: CancelStreamParams? = null) {
    if (!hasInit) return
    // Explicit params take precedence. Otherwise the session's stored params are used, and the
    // send path sets those to null at the start of each request.
    streamRequestManager.cancelStream(params ?: streamRequestManager.streamSession.cancelParams)
  }

  fun release() {
    if (!hasInit) return
    // Does not reset hasInit, so the manager can still be used after release.
    streamRequestManager.cancelStream(streamRequestManager.streamSession.cancelParams)
    VoiceCallStreamManager.releasePlayer()
    AudioCacheManager.clearCache("audiomsg")
  }

  fun setIsTest(isTest: Boolean) {
    // Besides storing the flag, this switches Logger output on or off.
    this.isTest = isTest
    Logger.setEnabled(isTest)
  }

}
