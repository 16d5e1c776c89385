package com.garsaren.opensdk_android.voice_call.listener

import com.garsaren.opensdk_android.voice_call.util.Logger
import java.io.File

enum class AudioEndReason(var detailMsg: String) {
    PLAYBACK_EXCEPTION("playback exception"),
    BY_INTERRUPTED("interrupted"),
    BUFFER_TIMEOUT("no audio within the buffer time")
}

enum class RecordError {
    START_RECORDER_ERROR,
    TOO_SHORT,
    UNKNOWN
}

interface RecordListener {
    fun onListenStart()
    fun onRecordStart()
    fun onRecordEnd(success: Boolean, error: RecordError?, tempFile: File?)
}

interface VoiceCallMsgListener {
    fun onTraceId(traceId: String) {
        Logger.log("voice_call_log") { "traceId: $traceId" }
    }

    fun onRequestStart()
    fun onRequestError(errorCode: Int, errorMsg: String)
    fun onAudioMsgReceived()
    fun onAudioMsgPlayStart()
    fun onAudioMsgPlayEnd(success: Boolean, error: AudioEndReason?)
    fun onComplete()
}
