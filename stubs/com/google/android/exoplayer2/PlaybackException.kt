// Stand-in for ExoPlayer 2 (a media player and renderer, not served here): a plain player that
// reads its media source to the end and reports its states, so the project's player code runs.
package com.google.android.exoplayer2

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_READ = 2000
    }
}
