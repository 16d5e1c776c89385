package com.garsaren.opensdk_android.voice_call.stream

import com.konovalov.vad.webrtc.VadListener
import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager
import com.garsaren.opensdk_android.voice_call.util.Logger
import com.garsaren.opensdk_android.voice_call.util.MainHandler

/**
 * The VAD's verdict on one frame of [audioData]. Speech from Init starts the recording; speech while
 * recording drops a pending end; silence while recording arms the end after vadTimeout.
 */
internal class VadSpeechListener(private val audioData: ShortArray, val recorder: VadRecorder) : VadListener {

    override fun onSpeechDetected() {
        recorder.pendingStop?.let { MainHandler.handler.removeCallbacks(it) }
        recorder.pendingStop = null
        if (recorder.state == RecordState.Init) {
            Logger.log("voice_call_log") { "speech detected, frame: ${audioData.size}" }
            SpeechStartTask(recorder, this).invoke()
        }
    }

    override fun onNoiseDetected() {
        if (recorder.state == RecordState.Speech && recorder.pendingStop == null) {
            val stop = Runnable(SpeechStartTask(recorder, this))
            recorder.pendingStop = stop
            MainHandler.handler.postDelayed(stop, MMVoiceCallManager.voiceCallConfig.vadTimeout)
        }
    }
}

/** Silence lasted vadTimeout: the recording ends, its length checked. */
internal fun handleSpeechEnd(listener: VadSpeechListener) {
    listener.recorder.handleRecordEnd(true)
}
