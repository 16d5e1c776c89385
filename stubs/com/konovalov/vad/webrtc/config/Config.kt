// Stand-in for the WebRTC voice-activity-detection library (not served here, and its JNI code loads
// only on Android devices): it decides speech from each frame's energy against the mode's threshold.
package com.konovalov.vad.webrtc.config

enum class SampleRate(val value: Int) {
    SAMPLE_RATE_16K(16000),
    SAMPLE_RATE_32K(32000)
}

enum class FrameSize(val value: Int) {
    FRAME_SIZE_320(320),
    FRAME_SIZE_640(640)
}

/** [threshold]: the RMS level, in 16-bit sample units, above which a frame counts as speech. */
enum class Mode(val threshold: Double) {
    VERY_AGGRESSIVE(1500.0)
}
