/*
 * Connects Flutter method-channel calls to the MMVoiceCallManager voice-call SDK, through one
 * shared manager obtained from getInstance. It configures the SDK, creates assistants and threads,
 * records speech, and sends recorded audio as a message whose spoken reply is streamed and played.
 * One-shot calls do their network or file work on the IO dispatcher and answer their
 * MethodChannel.Result on the main thread. Ongoing events from recording and from the voice call
 * go to RecordHandler and VoiceCallHandler instead. Those handlers must be set through initHandler
 * before startListen or a send, or every event is dropped by the null-safe calls.
 */
package com.alrolin.minimax.flutter_minimax

import android.content.Context
import android.util.Log
import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager
import com.garsaren.opensdk_android.voice_call.bean.AssistantParams
import com.garsaren.opensdk_android.voice_call.bean.Message
import com.garsaren.opensdk_android.voice_call.bean.MessageType
import com.garsaren.opensdk_android.voice_call.bean.RoleType
import com.garsaren.opensdk_android.voice_call.bean.StreamParams
import com.garsaren.opensdk_android.voice_call.bean.StreamType
import com.garsaren.opensdk_android.voice_call.bean.T2aOption
import com.garsaren.opensdk_android.voice_call.bean.ThreadParams
import com.garsaren.opensdk_android.voice_call.bean.Tool
import com.garsaren.opensdk_android.voice_call.config.RecordSampleRate
import com.garsaren.opensdk_android.voice_call.listener.AudioEndReason
import com.garsaren.opensdk_android.voice_call.listener.RecordError
import com.garsaren.opensdk_android.voice_call.listener.RecordListener
import com.garsaren.opensdk_android.voice_call.listener.VoiceCallMsgListener
import com.garsaren.opensdk_android.voice_call.util.AudioUtil
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.RecordHandler
import unnamed.VoiceCallHandler

class MiniMaxManager {

    /**
     * Receives every recording event map built in startListen; null until initHandler runs.
     */
    private var recordHandler: RecordHandler? = null
    /**
     * Receives every event map from the send listener; internal, so other code in the same module
     * can read or replace it.
     */
    internal var voiceCallHandler: VoiceCallHandler? = null

    /**
     * Overwrites both handlers, so a second call redirects all later events to the new pair.
     */
    fun initHandler(recordHandler: RecordHandler,voiceCallHandler: VoiceCallHandler){
        this.recordHandler = recordHandler
        this.voiceCallHandler = voiceCallHandler
    }

    /**
     * 初始化录音模块
     */
    fun init(context: Context, isTest:Boolean) {
        // Both times are in milliseconds: recording ends after 1500 ms of silence, or at 60 s.
        MMVoiceCallManager.init(
            applicationContext = context,
            recordSampleRate = RecordSampleRate.SAMPLE_RATE_32K,//录音采样率
            vadTimeout = 1500,//静音结束时长（毫秒）
            vadMaxTime = 60 * 1000L//最长录音时长（毫秒）
        )
        // Passes the caller's flag straight to the SDK after the recording settings are applied.
        MMVoiceCallManager.setIsTest(isTest)
    }

    /**
     * All six values are cast before the coroutine starts, so a missing or non-String entry throws
     * here on the calling thread and nothing is sent.
     */
    fun createAssistant(params: Map<String, Any>, result: MethodChannel.Result){
        val apiKey = params["apiKey"] as String;//必填项，MiniMax 开放平台的 API KEY
        val groupId = params["groupId"] as String;//必填项，MiniMax 开放平台的 GROUP ID
        val assistantName = params["name"] as String;//必填项，Assistant 名字
        val assistantDescription = params["description"]as String;//必填项，Assistant 描述
        val assistantModel = params["model"]as String;//必填项，Assistant 模型
        val assistantInstructions = params["instructions"]as String;//必填项，Assistant 指令
        //开启协程
        CoroutineScope(Dispatchers.IO).launch { // 启动协程
            // Runs on the IO dispatcher, so the network request does not block the main thread
            // that invoked the channel.
            val assistant = MMVoiceCallManager.createAssistant(
                AssistantParams(
                    apiKey = apiKey,                    // API Key
                    groupId = groupId,                  // Group ID
                    model = assistantModel,                  // 模型名称
                    instructions = assistantInstructions,     // 助手指令
                    name = assistantName,                  // 助手名称
                    description = assistantDescription                // 助手描述
                )
            )
            withContext(Dispatchers.Main) { // 回到主线程返回结果
                // A null assistant is answered as success(null), not as an error, so the Dart side
                // must check for a null id.
                result.success(assistant?.id)
            }
        }
    }

    /**
     * Unlike createAssistant, the casts run inside the IO coroutine, so a bad entry fails there
     * rather than in the caller.
     */
    fun createThread(params: Map<String, Any>, result: MethodChannel.Result){
        CoroutineScope(Dispatchers.IO).launch {
            val threadResult = MMVoiceCallManager.createThread(
                ThreadParams(
                    apiKey = params["apiKey"] as String,              // API Key
                    groupId = params["groupId"] as String               // Group ID
                )
            )
            withContext(Dispatchers.Main) { // 回到主线程返回结果
                // Answers with the new thread id, or null when the SDK returns no thread.
                result.success(threadResult?.id)
            }
        }
    }


    /**
     * Reports the SDK's own listening state; this class keeps no copy of it.
     */
    fun isListening():Boolean{
        return MMVoiceCallManager.isListening();
    }

    fun release(){
        MMVoiceCallManager.release()
    }

    /**
     * Reads seven String entries up front. Params "model" feeds StreamParams.model, while the
     * speech synthesis model is fixed below. The coroutine starts on Main and moves only the hex
     * conversion to IO.
     */
    fun sendVoiceCallMsgAndPlayAudio(context: Context,params: Map<String, Any>, result: MethodChannel.Result){
        val audioFilePath = params["audioFilePath"] as String;//待识别音频文件路径
        val apiKey = params["apiKey"] as String;//必填项，MiniMax 开放平台的 API KEY
        val groupId = params["groupId"] as String;//必填项，MiniMax 开放平台的 GROUP ID
        val threadId = params["threadId"] as String;//必填项，会话 Thread ID
        val assistantId = params["assistantId"] as String;//必填项，Assistant ID
        val voiceId = params["voice_id"] as String;//必填项，选择语音音色
        val model = params["model"]as String;//必填项，语音合成模型
        //切换到主线程来运行我们的方法
        CoroutineScope(Dispatchers.Main).launch {
            //将文件转化为hex，这个需要在子线程运行
            val hex = withContext(Dispatchers.IO) {
                if (audioFilePath.contains("://")) {
                    AudioUtil.uriToHex(context, audioFilePath)
                } else {
                    val file = File(audioFilePath)
                    AudioUtil.fileToHex(file.path)
                }
            }
            // hex can be null when conversion yields nothing, so its length is logged null-safely.
            Log.i("send", "audio file hex.length: ${hex?.length}")
            val sendStartTime = System.currentTimeMillis();
            // A var captured by the listener below, so onAudioMsgReceived can record when the
            // first audio reply arrived.
            var receiveFirstTime:Long = 0;
            // When hex is null, no request is made and no voice call events follow, yet the result
            // below is still answered.
            hex?.let {
                MMVoiceCallManager.sendVoiceCallMsgAndPlayAudio(
                    StreamParams(
                        apiKey = apiKey,
                        groupId = groupId,
                        stream = StreamType.TEXT_AND_AUDIO_STREAM.value,//流式模式
                        assistantId = assistantId,                             // Assistant ID
                        threadId = threadId,                                   // Thread ID
                        messages = listOf(
                            Message(
                                content = it,            // 用户输入
                                roleType = RoleType.USER.value, // 角色类型
                                messageType = MessageType.AUDIO.value,        // 消息类型
                            )
                        ),
                        t2aOption = T2aOption( // 语音设置
                            model = "speech-01",         // 语音合成模型
                            voiceId = voiceId              // 音色 ID
                        ),
                        model = model,                   // 模型名称
                        tools = listOf(                              // 工具列表，支持网页搜索
                            Tool(
                                type = "web_search"
                            )
                        ),
                    ),
                    object : VoiceCallMsgListener {
                        // Adds nothing beyond the interface's default behaviour.
                        override fun onTraceId(traceId: String) {
                            super.onTraceId(traceId)
                        }

                        override fun onRequestStart() {//请求开始时的回调
                            Log.i("send", "onRequestStart")
                            // Every event map carries a "state" key named after its callback,
                            // which is how the Dart side tells events apart.
                            voiceCallHandler?.success(mapOf("state" to "onRequestStart"));
                        }

                        override fun onRequestError(errorCode: Int, errorMsg: String) {//请求出错时的回调
                            // errorCode stays an Int and errorMsg a String in the map sent to
                            // Flutter.
                            voiceCallHandler?.success(mapOf("state" to "onRequestError","errorCode" to errorCode,"errorMsg" to  errorMsg));
                            Log.i("send", "onRequestError errorCode: $errorCode, errorMsg: $errorMsg")
                        }

                        override fun onAudioMsgReceived() {//接收到语音结果
                            voiceCallHandler?.success(mapOf("state" to "onAudioMsgReceived"));
                            Log.i("send", "onAudioMsgReceived")
                            // Overwritten on each audio reply, so it holds the time of the latest
                            // one.
                            receiveFirstTime = System.currentTimeMillis();
                        }

                        override fun onAudioMsgPlayStart() {//播放语音链接结果
                            voiceCallHandler?.success(mapOf("state" to "onAudioMsgPlayStart"));
                            Log.i("send", "onAudioMsgPlayStart")
                        }

                        override fun onAudioMsgPlayEnd(
                            success: Boolean,
                            error: AudioEndReason?
                        ) {//停止播放语音链接结果
                            // A null reason becomes an empty string, so the map never holds a null
                            // value.
                            voiceCallHandler?.success(
                                mapOf("state" to "onAudioMsgPlayEnd",
                                "success" to success,
                                  "reason" to (error?.detailMsg ?: "")
                                ));
                            Log.i("send", "onAudioMsgPlayEnd success: $success, error: $error"
                            )
                        }

                        override fun onComplete() {//处理完成的回调
                            // The last callback of a successful exchange, after playback events.
                            voiceCallHandler?.success(mapOf("state" to "onComplete"));
                            Log.i("send", "onComplete")
                        }
                    }
                )

            }
            // Answered once the request is under way; its outcome arrives on the voice call stream.
            result.success(null)
        }
    }

    /**
     * The listener forwards three recording stages to recordHandler, in the order the SDK raises
     * them.
     */
    fun startListen() {//开始录音
        MMVoiceCallManager.startListen(object : RecordListener {
            override fun onListenStart() {
                recordHandler?.success(mapOf("state" to "onListenStart"))
                Log.d("opensdk_demo", "onListenStart:" + recordHandler)
            }

            override fun onRecordStart() {//开始录音
                recordHandler?.success(mapOf("state" to "onRecordStart"))
                Log.d("opensdk_demo", "onRecordStart:" + recordHandler)
            }

            // Null error and file become empty strings. The "audioFile" path is in the form
            // accepted as audioFilePath by sendVoiceCallMsgAndPlayAudio.
            override fun onRecordEnd(success: Boolean, error: RecordError?, tempFile: File?) {//录音结束
                recordHandler?.success(
                    mapOf("state" to "onRecordEnd",
                        "success" to success,
                        "error" to  (error?.toString() ?: ""),
                        "audioFile" to  (tempFile?.path ?: "")))
                Log.d(
                    "opensdk_demo",
                    "onRecordEnd success: $success, error: $error, tempFile: $tempFile," + recordHandler
                )
            }
        })
    }

    fun stopListen() {//停止录音
        // Ends recording early; the end is then reported through onRecordEnd in startListen's
        // listener.
        MMVoiceCallManager.stopListen()
    }

    fun cancelVoiceCallMsgAndStopPlay() {//取消当前请求，并停止播放语音链接
        // Stops both the pending request and any reply audio that is playing.
        MMVoiceCallManager.cancelVoiceCallMsgAndStopPlay()
    }

    fun playRecord() {
        // Checks the listening state first, so calling this while idle does nothing.
        if (MMVoiceCallManager.isListening()) stopListen()
    }

    fun stopPlay() {
    }

    /**
     * 获取实例
     */
    companion object {
        /**
         * Held for the life of the process, so handlers set through initHandler stay in place
         * across channel calls.
         */
        private var instance: MiniMaxManager? = null

        /**
         * Creates the manager on the first call and returns that same object on every later call.
         */
        fun getInstance(): MiniMaxManager {
            if (instance == null) {
                instance = MiniMaxManager()
            }
            return instance!!
        }
    }
}
