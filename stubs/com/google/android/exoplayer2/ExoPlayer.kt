// Stand-in for ExoPlayer 2 (a media player and renderer, not served here): a plain player that
// reads its media source to the end and reports its states, so the project's player code runs.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

class ExoPlayer private constructor(val loadControl: DefaultLoadControl?, val trackSelector: DefaultTrackSelector?) {

    class Builder(private val context: Context) {
        private var loadControl: DefaultLoadControl? = null
        private var trackSelector: DefaultTrackSelector? = null

        fun setLoadControl(loadControl: DefaultLoadControl) = apply { this.loadControl = loadControl }

        fun setTrackSelector(trackSelector: DefaultTrackSelector) = apply { this.trackSelector = trackSelector }

        fun build() = ExoPlayer(loadControl, trackSelector)
    }

    // Listeners are called on the main looper, as the player's application looper.
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var mediaSource: ProgressiveMediaSource? = null
    private var worker: Thread? = null
    // Each prepare starts a new generation; events of an older one are dropped.
    @Volatile private var generation = 0

    /** What this player has read out of its current media: the bytes it played. */
    val played = ByteArrayOutputStream()

    var playWhenReady = false

    fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    fun setMediaSource(mediaSource: ProgressiveMediaSource, resetPosition: Boolean) {
        this.mediaSource = mediaSource
    }

    fun prepare() {
        val source = mediaSource ?: return
        val dataSource = source.dataSourceFactory.createDataSource()
        val current = ++generation
        synchronized(played) { played.reset() }
        post(current) { onPlaybackStateChanged(Player.STATE_BUFFERING) }
        worker = Thread { load(current, dataSource, DataSpec(source.mediaItem.uri)) }.apply { start() }
    }

    private fun load(current: Int, dataSource: DataSource, dataSpec: DataSpec) {
        try {
            dataSource.open(dataSpec)
            val buffer = ByteArray(4096)
            var ready = false
            while (current == generation) {
                val read = dataSource.read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) {
                    post(current) { onPlaybackStateChanged(Player.STATE_ENDED) }
                    break
                }
                synchronized(played) { played.write(buffer, 0, read) }
                if (!ready && read > 0) {
                    ready = true
                    post(current) { onPlaybackStateChanged(Player.STATE_READY) }
                }
            }
        } catch (e: InterruptedException) {
            // stopped while waiting for data
        } catch (e: Exception) {
            post(current) { onPlayerError(PlaybackException(e.message, e, PlaybackException.ERROR_CODE_READ)) }
        } finally {
            dataSource.close()
        }
    }

    private fun post(current: Int, event: Player.Listener.() -> Unit) {
        handler.post { if (current == generation) listeners.forEach { it.event() } }
    }

    fun stop() {
        generation++
        worker?.interrupt()
        worker = null
    }

    fun clearMediaItems() {
        mediaSource = null
    }

    fun release() {
        stop()
        listeners.clear()
    }
}
