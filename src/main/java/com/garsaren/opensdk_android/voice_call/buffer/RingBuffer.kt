package com.garsaren.opensdk_android.voice_call.buffer

/**
 * Frames kept ahead of a recording; the writer drops the oldest beyond [capacity].
 */
class RingBuffer<T>(val capacity: Int) {
    val frames: MutableList<T> = ArrayList(capacity + 1)

    fun clean() {
        frames.clear()
    }
}
