/*
 * A callback that starts a recording the first time speech is detected while the recorder is still
 * Init. If the recorder is already in Speech, it passes the call to handleSpeechEnd. In any other
 * state it does nothing.
 */
package com.garsaren.opensdk_android.voice_call.stream

import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager
import com.garsaren.opensdk_android.voice_call.util.MainHandler

internal class SpeechStartTask(private val recorder: VadRecorder, private val listener: VadSpeechListener) : () -> Unit {
    override fun invoke() {
        if (recorder.state == RecordState.Speech) {
            handleSpeechEnd(listener)
        } else if (recorder.state == RecordState.Init) { // 延迟检测
            // The Speech state and the start time are what VadRecorder.onAudioData uses to open
            // the file, and what handleRecordEnd uses to measure the duration.
            recorder.state = RecordState.Speech
            recorder.recordStartTime = System.currentTimeMillis()
            MainHandler.handler.apply {
                // Removing the runnable before posting it leaves one pending max-time stop. After
                // vadMaxTime, that stop calls handleRecordEnd(false).
                removeCallbacks(recorder.stopRunnable)
                postDelayed(recorder.stopRunnable, MMVoiceCallManager.voiceCallConfig.vadMaxTime)
            }
            recorder.session?.let { it.listener?.onRecordStart() }
        }
    }
}
