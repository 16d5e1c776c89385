// Stand-in for ExoPlayer 2 (a media player and renderer, not served here): a plain player that
// reads its media source to the end and reports its states, so the project's player code runs.
package com.google.android.exoplayer2

object C {
    const val LENGTH_UNSET = -1
    const val RESULT_END_OF_INPUT = -1
}
