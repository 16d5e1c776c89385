/*
 * Sets itself as streamRequestManager on a new StreamSession and a VoiceCallStreamManager during
 * construction. It then forwards cancel, send, VAD-result and stop calls to the manager unchanged.
 * msgListener holds the callback for voice call messages.
 */
package com.garsaren.opensdk_android.voice_call.stream

import com.garsaren.opensdk_android.voice_call.bean.CancelStreamParams
import com.garsaren.opensdk_android.voice_call.listener.VoiceCallMsgListener

/**
 * 实时语音消息转发者
 * */
class VoiceCallEventRelay : AudioStreamControl {
    val streamSession = StreamSession()
    /* 消息发送者 */
    private val msgSender = VoiceCallStreamManager()
    /* 实时语音消息回调监听 */
    var msgListener: VoiceCallMsgListener? = null

    init {
        streamSession.streamRequestManager = this
        msgSender.streamRequestManager = this
    }

    /**
     * 取消音频流
     */
    fun cancelStream(params: CancelStreamParams?) {
        msgSender.cancelStream(params)
    }

    /**
     * 发送音频数据
     */
    fun sendMessage(msgId: String, data: ByteArray, endOfStream: Boolean) {
        // msgId, data and endOfStream are passed through as given.
        msgSender.sendAudio(msgId, data, endOfStream)
    }

    /**
     * VAD results are forwarded unchanged to msgSender, which decides whether playback stops.
     */
    override fun notifyVadResult(speech: Boolean, endOfStream: Boolean, streamStarted: Boolean){
        msgSender.notifyVadResult(speech, endOfStream, streamStarted)
    }

    override fun stopAudio(immediate: Boolean, interrupted: Boolean, bufferTimeout: Boolean) {
        // The three flags are passed unchanged. What each one does is decided by
        // VoiceCallStreamManager.stopAudio.
        msgSender.stopAudio(immediate, interrupted, bufferTimeout)
    }
}
