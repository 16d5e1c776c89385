/*
 * Plays audio that arrives as byte chunks, through one ExoPlayer held by this singleton. Each
 * playAudioFromByteArray call pushes its chunk into the current StreamDataSource. When no stream
 * is open, or the id changes, the call first builds a new source and re-prepares the player. The
 * player listener passes buffering, ready and ended states to the stored callback, requests audio
 * focus on ready, and calls stop on end or error. stop clears the source, id and callback, so the
 * next play opens a fresh stream; release drops the player, and the next play rebuilds it.
 */
package com.garsaren.opensdk_android.voice_call.c

import android.content.Context
import android.media.AudioManager
import android.os.Build
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.garsaren.opensdk_android.voice_call.listener.AudioEndReason
import com.garsaren.opensdk_android.voice_call.util.LogOptions
import com.garsaren.opensdk_android.voice_call.util.Logger

// 播放器管理类
object StreamAudioPlayer {
    // 懒加载上下文（用于初始化播放器）
    private val contextLazy: Lazy<Context> = lazy { ContextInitializer() }
    /**
     * Both the track selector and the player builder in initPlayer use this context, so it is
     * first created when the object initializes.
     */
    private fun getContext(): Context = contextLazy.value

    // 播放器状态回调接口
    interface PlayerCallback {
        /**
         * 播放器状态变化
         *
         * @param playerState 播放器状态
         * PlaybackState：
         *      IDLE：未初始化或已销毁状态。
         *      BUFFERING：缓冲中（加载中）。
         *      READY：就绪：可播放或已播放完成。
         *      ENDED：播放完成。
         */
        fun onStateChanged(playerState: Int, audioEndReason: AudioEndReason?)

        companion object CallbackDispatcher {
            // Always passes a null end reason; errors and stop(true, reason) call onStateChanged
            // directly when they need to attach a reason.
            fun dispatch(callback: PlayerCallback, playerState: Int) {
                callback.onStateChanged(playerState, null)
            }
        }
    }

    /**
     * Built in initPlayer, which runs from init and again on the first play after release.
     */
    private lateinit var exoPlayer: ExoPlayer
    private var currentSource: StreamDataSource? = null
    /**
     * Id of the stream being fed; while empty, the next play call opens a new source.
     */
    private var currentMediaSourceId = ""
    @JvmStatic
    fun getCurrentMediaSourceId(): String {
        return currentMediaSourceId
    }
    /**
     * Replaced on every play call and nulled by stop, so listener events reach only the latest
     * caller's callback.
     */
    private var callback: PlayerCallback? = null
    @JvmStatic
    fun getCallback(): PlayerCallback? {
        return callback
    }
    /**
     * release sets this false so that playAudioFromByteArray builds a new player before using it.
     */
    private var initialized = false
    private val pendingChunks = mutableListOf<ByteArray>()

    /**
     * Every path that ends playback, ended or error, finishes with stop(), which drops the source
     * and the callback.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    Logger.log("voice_call_log", LogOptions(true)) {
                        "StreamAudioPlayer onPlaybackStateChanged, playbackState: $playbackState"
                    }
                    // 缓冲中（加载中）
                    callback?.let {
                        PlayerCallback.dispatch(it, playbackState)
                    }
                }

                Player.STATE_READY -> {
                    Logger.log("voice_call_log", LogOptions(true)) {
                        "StreamAudioPlayer onPlaybackStateChanged, playbackState: $playbackState"
                    }
                    // 就绪：可播放或已播放完成。
                    // 请求音频焦点
                    val focusType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 and up the prepared focus request is used, giving 0 if none
                        // exists; older APIs use the listener form for the music stream. READY
                        // recurs after each rebuffer, so focus is requested each time; the result
                        // is only logged and playback continues either way.
                        AudioFocusManager.focusRequest?.let {
                            AudioFocusManager.audioManager.requestAudioFocus(it)
                        } ?: 0
                    } else {
                        AudioFocusManager.audioManager.requestAudioFocus(
                            AudioFocusManager.focusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN
                        )
                    }
                    Logger.log("voice_call_log") { "requestAudioFocus result: $focusType" }
                    callback?.let {
                        PlayerCallback.dispatch(it, playbackState)
                    }
                }

                Player.STATE_ENDED -> {
                    Logger.log("voice_call_log", LogOptions(true)) {
                        "StreamAudioPlayer onPlaybackStateChanged, playbackState: $playbackState"
                    }
                    // The callback must be told before stop(), because stop() sets it to null.
                    callback?.let {
                        // 如果播放器处于就绪状态且流数据结束则表明播放完成
                        PlayerCallback.dispatch(it, playbackState)
                    }
                    stop()
                }

                else -> {
                    Logger.log("voice_call_log", LogOptions(true)) {
                        "StreamAudioPlayer onPlaybackStateChanged, playbackState: $playbackState"
                    }
                    // 其它状态（如 IDLE：播放器空闲）不做处理
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // 播放器遇到异常的时候
            Logger.log("voice_call_log", LogOptions(true)) {
                "StreamAudioPlayer onPlayerError: ${error.message}"
            }
            // detailMsg is filled with the error code and message before the reason is passed with
            // STATE_ENDED; stop() then resets everything.
            callback?.onStateChanged(Player.STATE_ENDED, AudioEndReason.PLAYBACK_EXCEPTION.apply {
                detailMsg = "playback exception, code: ${error.errorCode}, msg: ${error.message}"
            })
            stop()
        }
    }

    init {
        initPlayer()
    }

    private fun initPlayer() {
        val trackSelector = DefaultTrackSelector(getContext())
        val allocator = DefaultAllocator(true, 16)
        // The 500 ms start and rebuffer thresholds let playback begin soon after the first chunks
        // arrive; with no byte target and time prioritized, buffering is bounded by the 3 s
        // minimum and 50 s maximum durations.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(
                3000,    // 最小缓冲时长 (3秒)
                50000,   // 最大缓冲时长 (50秒)
                500,     // 开始播放所需的最小缓冲时长 (0.5秒)
                500      // 重新缓冲后开始播放所需缓冲时长 (0.5秒)
            )
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .setPrioritizeTimeOverSizeThresholds(true)
            .createDefaultLoadControl()
        exoPlayer = ExoPlayer.Builder(getContext())
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .build()
        exoPlayer.addListener(playerListener)
        initialized = true
    }

    /**
     * Example: calls with id a (chunk1), a (chunk2), then a (chunk3, isEnd) open one source, queue
     * three chunks plus the empty end marker, and clear the id. A later call with id b, or a
     * again, opens a new source and tells the old callback STATE_ENDED. A call with a different id
     * while a stream is still open switches the same way.
     */
    @JvmStatic
    fun playAudioFromByteArray(byteArray: ByteArray, mediaSourceId: String, isEnd: Boolean, callback: PlayerCallback?) {
        if (!initialized) {
            initPlayer()
        }
        Logger.log("voice_call_log", LogOptions(true)) {
            "StreamAudioPlayer playAudioFromByteArray, mediaSourceId: $mediaSourceId, curMediaSourceId: ${getCurrentMediaSourceId()}"
        }
        var needRestart = false
        var factory: ProgressiveMediaSource.Factory? = null
        // An empty id means no stream is being fed: this is the first call, or stop() ran, or
        // the last chunk was marked isEnd. Any call then opens a fresh source, whatever
        // mediaSourceId it carries. A source still set after isEnd is still playing its buffered
        // audio: it is replaced, and its callback told that it ended, as on a switch below.
        if (currentMediaSourceId.isEmpty()) {
            // If stop() has already run, currentSource is null, so no callback is saved and
            // nothing is dispatched.
            val previousCallback = if (currentSource != null) this@StreamAudioPlayer.callback else null
            stop(false, null)
            previousCallback?.let { PlayerCallback.dispatch(it, Player.STATE_ENDED) }
            needRestart = true
            currentMediaSourceId = mediaSourceId
            currentSource = StreamDataSource()
            factory = ProgressiveMediaSource.Factory(DataSource.Factory { getDataSource() })
        } else if (currentMediaSourceId != mediaSourceId) {
            // stop() 会清空回调，先保存旧回调以通知其播放结束
            val previousCallback = this@StreamAudioPlayer.callback
            stop(false, null)
            previousCallback?.let {
                PlayerCallback.dispatch(it, Player.STATE_ENDED)
            }
            needRestart = true
            currentMediaSourceId = mediaSourceId
            currentSource = StreamDataSource()
            factory = ProgressiveMediaSource.Factory(DataSource.Factory { getFallbackDataSource() })
            pendingChunks.clear()
        }
        // Set after the stop calls above, which would otherwise null it; on a continuing stream it
        // simply replaces the previous caller's callback.
        this@StreamAudioPlayer.callback = callback
        if (needRestart) {
            Logger.log("voice_call_log", LogOptions(true)) { "StreamAudioPlayer prepare media source" }
            // StreamDataSource.open only stores this URI; the bytes come from currentSource, which
            // the factory's lambda returns when the player opens the source.
            val mediaSource = factory!!.createMediaSource(MediaItem.fromUri(""))
            exoPlayer.setMediaSource(mediaSource, false)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }

        // Empty chunks are skipped because StreamDataSource reads an empty array as end of stream.
        if (byteArray.isNotEmpty()) {
            currentSource?.enqueue(byteArray)
        }
        // The empty array ends the source's input. Clearing the id makes the next call start a new
        // source while this one plays out its queued audio.
        if (isEnd) {
            currentMediaSourceId = ""
            currentSource?.enqueue(ByteArray(0))
        }
    }

    /**
     * Both getters return whatever source is current when the player opens it, so currentSource
     * must be set before prepare, as playAudioFromByteArray does.
     */
    private fun getDataSource(): DataSource {
        return currentSource!!
    }

    private fun getFallbackDataSource(): DataSource {
        return currentSource!!
    }

    @JvmStatic
    fun stop() {
        stop(false, null)
    }

    /**
     * Abandons audio focus through the same API branch used to request it. It optionally sends
     * STATE_ENDED with the given reason before the callback is dropped, then resets the stream
     * state. The no-argument stop() sends nothing.
     */
    @JvmStatic
    fun stop(
        isSendEnd: Boolean,
        audioEndReason: AudioEndReason?
    ) {
        Logger.log("voice_call_log", LogOptions(true)) { "StreamAudioPlayer stop" }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusManager.focusRequest?.let {
                AudioFocusManager.audioManager.abandonAudioFocusRequest(it)
            }
        } else {
            AudioFocusManager.audioManager.abandonAudioFocus(AudioFocusManager.focusChangeListener)
        }
        if (isSendEnd) {
            callback?.onStateChanged(Player.STATE_ENDED, audioEndReason)
        }
        callback = null
        currentSource = null
        currentMediaSourceId = ""
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
    }

    @JvmStatic
    fun release() {
        // Clearing initialized makes the next playAudioFromByteArray call build a new player.
        initialized = false
        pendingChunks.clear()
        // The next play opens a new source on the new player, even with the same id.
        currentSource = null
        currentMediaSourceId = ""
        exoPlayer.stop()
        exoPlayer.release()
    }
}
