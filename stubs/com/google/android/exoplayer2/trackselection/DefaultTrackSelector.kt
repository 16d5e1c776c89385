// Stand-in for ExoPlayer 2 (a media player and renderer, not served here): a plain player that
// reads its media source to the end and reports its states, so the project's player code runs.
package com.google.android.exoplayer2.trackselection

import android.content.Context

class DefaultTrackSelector(val context: Context)
