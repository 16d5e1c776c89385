// Stand-in for the WebRTC voice-activity-detection library (not served here, and its JNI code loads
// only on Android devices): it decides speech from each frame's energy against the mode's threshold.
package com.konovalov.vad.webrtc

import com.konovalov.vad.webrtc.config.FrameSize
import com.konovalov.vad.webrtc.config.Mode
import com.konovalov.vad.webrtc.config.SampleRate
import kotlin.math.sqrt

object Vad {
    fun builder() = Builder()

    class Builder {
        private var sampleRate = SampleRate.SAMPLE_RATE_16K
        private var frameSize = FrameSize.FRAME_SIZE_320
        private var mode = Mode.VERY_AGGRESSIVE
        private var silenceDurationMs = 0
        private var speechDurationMs = 0

        fun setSampleRate(sampleRate: SampleRate) = apply { this.sampleRate = sampleRate }
        fun setFrameSize(frameSize: FrameSize) = apply { this.frameSize = frameSize }
        fun setMode(mode: Mode) = apply { this.mode = mode }
        fun setSilenceDurationMs(ms: Int) = apply { silenceDurationMs = ms }
        fun setSpeechDurationMs(ms: Int) = apply { speechDurationMs = ms }

        fun build() = VadWebRTC(sampleRate, frameSize, mode, silenceDurationMs, speechDurationMs)
    }
}

interface VadListener {
    fun onSpeechDetected()
    fun onNoiseDetected()
}

class VadWebRTC(
    val sampleRate: SampleRate,
    val frameSize: FrameSize,
    val mode: Mode,
    silenceDurationMs: Int,
    speechDurationMs: Int
) {
    private val frameMs = frameSize.value * 1000 / sampleRate.value
    private val speechFrames = framesFor(speechDurationMs)
    private val silenceFrames = framesFor(silenceDurationMs)
    private var speechCount = 0
    private var silenceCount = 0
    @Volatile private var closed = false

    private fun framesFor(ms: Int) = maxOf(1, (ms + frameMs - 1) / frameMs)

    fun isSpeech(audio: ShortArray): Boolean {
        if (audio.isEmpty()) return false
        val energy = audio.sumOf { it.toDouble() * it }
        return sqrt(energy / audio.size) > mode.threshold
    }

    /**
     * Calls onSpeechDetected while speech has lasted speechDurationMs without a break, and
     * onNoiseDetected while silence has lasted silenceDurationMs; nothing in between.
     */
    fun setContinuousSpeechListener(audio: ShortArray, listener: VadListener) {
        if (closed) return
        if (isSpeech(audio)) {
            silenceCount = 0
            if (++speechCount >= speechFrames) listener.onSpeechDetected()
        } else {
            speechCount = 0
            if (++silenceCount >= silenceFrames) listener.onNoiseDetected()
        }
    }

    fun close() {
        closed = true
    }
}
