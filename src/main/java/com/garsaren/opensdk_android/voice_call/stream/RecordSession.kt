package com.garsaren.opensdk_android.voice_call.stream

import com.konovalov.vad.webrtc.config.Mode
import com.garsaren.opensdk_android.voice_call.listener.RecordError
import com.garsaren.opensdk_android.voice_call.listener.RecordListener
import com.garsaren.opensdk_android.voice_call.util.Logger
import java.io.File

/**
 * 管理录制的过程
 * [recorder]：表示录制器的状态和数据；
 * [fileWriter]：表示录制文件写入器
 */
internal class RecordSession {

    val recorder = VadRecorder()

    /**
     * The back-reference lets VadRecorder reach this session through fileWriter.session.
     */
    val fileWriter = RecordFileWriter().apply { this.session = this@RecordSession }

    var listener: RecordListener? = null

    /**
     * 完成录音实例
     * @param done 是否生成录音文件，为true表示生成，false则不生成
     * @param tooShort 录音是否太短
     * @param file 要发送的音频片段文件
     * 1. 如果 done 为 true 且 recorder.state 为 RecordState.Speech，则更新 recorder.state 为 RecordState.End 后返回；
     * 2. 如果 done 为 true 且 recorder.state 不是 RecordState.Speech，则通过 listener.onRecordEnd() 通知录音结束，停止录音并释放录音实例；
     * 3. 如果 done 为 false，则带上错误原因通知录音结束，停止录音、释放录音实例并停止文件写入。
     */
    fun finishRecording(done: Boolean, tooShort: Boolean = false, file: File? = null) {
        // With done while still in Speech, the state only moves to End; the listener is not
        // notified and nothing is released.
        if (done) {
            if (recorder.state == RecordState.Speech) {
                recorder.state = RecordState.End
                return
            }
            listener?.onRecordEnd(file != null, null, file)
            stopRecorder()
            recorder.release()
        } else {
            // The failure path also stops the file writer, dropping any partial recording.
            listener?.onRecordEnd(false, if (tooShort) RecordError.TOO_SHORT else RecordError.UNKNOWN, null)
            stopRecorder()
            recorder.release()
            fileWriter.stop()
            Logger.log("voice_call_log", RecordStopLog)
        }
    }

    private fun stopRecorder() {
        recorder.sink?.release()
    }

    companion object {
        /**
         * VAD mode is fixed to VERY_AGGRESSIVE for every session.
         */
        private val mode = Mode.VERY_AGGRESSIVE
        fun getVadMode(): Mode { return mode }
    }
}
