package com.garsaren.opensdk_android.voice_call.stream

/**
 * Stopping the answer's playback. [immediate] reports the end to the listener at once, with the
 * reason that [interrupted] or [bufferTimeout] gives. Each side forwards to the other, so an
 * implementation overrides at least one of the two.
 */
interface AudioStreamControl {
    fun notifyVadResult(speech: Boolean, endOfStream: Boolean, streamStarted: Boolean) {
        stopAudio(speech, endOfStream, streamStarted)
    }

    fun stopAudio(immediate: Boolean = true, interrupted: Boolean = false, bufferTimeout: Boolean = false) {
        notifyVadResult(immediate, interrupted, bufferTimeout)
    }
}
