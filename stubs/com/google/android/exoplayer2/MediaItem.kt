// Stand-in for ExoPlayer 2 (a media player and renderer, not served here): a plain player that
// reads its media source to the end and reports its states, so the project's player code runs.
package com.google.android.exoplayer2

import android.net.Uri

class MediaItem private constructor(val uri: Uri) {
    companion object {
        @JvmStatic
        fun fromUri(uri: String) = MediaItem(Uri.parse(uri))
    }
}
