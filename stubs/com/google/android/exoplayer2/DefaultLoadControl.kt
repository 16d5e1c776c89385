// Stand-in for ExoPlayer 2 (a media player and renderer, not served here): a plain player that
// reads its media source to the end and reports its states, so the project's player code runs.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.upstream.DefaultAllocator

class DefaultLoadControl(
    val allocator: DefaultAllocator?,
    val bufferDurationsMs: List<Int>,
    val targetBufferBytes: Int,
    val prioritizeTimeOverSizeThresholds: Boolean
) {
    class Builder {
        private var allocator: DefaultAllocator? = null
        private var bufferDurationsMs = listOf<Int>()
        private var targetBufferBytes = C.LENGTH_UNSET
        private var prioritizeTime = false

        fun setAllocator(allocator: DefaultAllocator) = apply { this.allocator = allocator }

        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int) =
            apply { bufferDurationsMs = listOf(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs) }

        fun setTargetBufferBytes(targetBufferBytes: Int) = apply { this.targetBufferBytes = targetBufferBytes }

        fun setPrioritizeTimeOverSizeThresholds(prioritizeTime: Boolean) = apply { this.prioritizeTime = prioritizeTime }

        fun createDefaultLoadControl() = DefaultLoadControl(allocator, bufferDurationsMs, targetBufferBytes, prioritizeTime)
    }
}
