package com.garsaren.opensdk_android.voice_call.stream

/**
 * Stopping the answer's playback. [immediate] reports the end to the listener at once, with the
 * reason that [interrupted] or [bufferTimeout] gives. A VAD result stops it only when speech comes
 * over an answer whose stream has started: the user interrupts it.
 */
interface AudioStreamControl {
    fun notifyVadResult(speech: Boolean, endOfStream: Boolean, streamStarted: Boolean) {
        if (speech && streamStarted) stopAudio(interrupted = true)
    }

    fun stopAudio(immediate: Boolean = true, interrupted: Boolean = false, bufferTimeout: Boolean = false)
}
