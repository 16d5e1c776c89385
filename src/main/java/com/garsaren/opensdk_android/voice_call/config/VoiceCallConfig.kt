package com.garsaren.opensdk_android.voice_call.config

import com.konovalov.vad.webrtc.config.FrameSize
import com.konovalov.vad.webrtc.config.SampleRate

enum class RecordSampleRate(val value: Int) {
    SAMPLE_RATE_16K(16000),
    SAMPLE_RATE_32K(32000)
}

fun RecordSampleRate.toVadSampleRate(): SampleRate = when (this) {
    RecordSampleRate.SAMPLE_RATE_16K -> SampleRate.SAMPLE_RATE_16K
    RecordSampleRate.SAMPLE_RATE_32K -> SampleRate.SAMPLE_RATE_32K
}

/** 20 ms frames at each rate. */
fun SampleRate.frameSize(): FrameSize = when (this) {
    SampleRate.SAMPLE_RATE_16K -> FrameSize.FRAME_SIZE_320
    SampleRate.SAMPLE_RATE_32K -> FrameSize.FRAME_SIZE_640
}

data class VoiceCallConfig(
    val recordSampleRate: RecordSampleRate,
    val vadVolume: Int,
    val vadTimeout: Long,
    val vadMaxTime: Long
) {
    val vadSampleRate: SampleRate get() = recordSampleRate.toVadSampleRate()
}
