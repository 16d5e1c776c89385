/*
 * Plays streamed TTS audio chunks through the shared StreamAudioPlayer and cancels a running
 * stream both locally and through an HTTP cancel request. sendAudio passes each chunk with
 * playerListener, whose state callbacks report play start and end to the relay's msgListener. The
 * same callbacks arm a 30-second buffering timeout that ends in stopAudio. currentMsgId and
 * audioStarted are shared between sendAudio and the listener. streamRequestManager is lateinit and
 * must be set before chunks are sent or cancelStream is called.
 */
package com.garsaren.opensdk_android.voice_call.stream

import com.google.android.exoplayer2.Player
import com.google.gson.reflect.TypeToken
import com.garsaren.opensdk_android.network.NetworkManager
import com.garsaren.opensdk_android.voice_call.bean.CancelStreamBean
import com.garsaren.opensdk_android.voice_call.bean.CancelStreamParams
import com.garsaren.opensdk_android.voice_call.c.StreamAudioPlayer
import com.garsaren.opensdk_android.voice_call.stream.StreamSession.Companion.cancelRequestInternal
import com.garsaren.opensdk_android.voice_call.listener.AudioEndReason
import com.garsaren.opensdk_android.voice_call.util.CancelStreamJsonMapper
import com.garsaren.opensdk_android.voice_call.util.LogOptions
import com.garsaren.opensdk_android.voice_call.util.Logger
import com.garsaren.opensdk_android.voice_call.util.MainHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VoiceCallStreamManager : AudioStreamControl {
    companion object {
        // 提供静态方法释放播放器内单例
        fun releasePlayer() {
            StreamAudioPlayer.release()
        }
        
        /**
         * 发送取消流请求
         */
        suspend fun postCancelStream(params: CancelStreamParams): CancelStreamBean? {
            // The blocking call.execute() runs on the IO dispatcher, so callers on the main
            // thread, such as cancelStream, only suspend here.
            return withContext(Dispatchers.IO) {
                try {
                    // GroupId goes in the query string, while the whole params object is
                    // serialized as the JSON body.
                    val queryParams = mapOf("GroupId" to params.groupId)
                    val body = CancelStreamJsonMapper.toJsonObject(params)

                    val headerMap = mutableMapOf(
                        "Authorization" to "Bearer ${params.apiKey}",
                        "Content-Type" to "application/json"
                    )
                    // Custom headers are added last, so a custom header with the same key replaces
                    // Authorization or Content-Type.
                    params.customHeaders?.let { headerMap.putAll(it) }

                    try {
                        val call = NetworkManager.apiService.postJson(
                            "/v1/threads/run/cancel",
                            queryParams,
                            body,
                            headerMap,
                            null
                        )
                        val response = call.execute()

                        // Falling back to the error body lets a non-success response still be
                        // parsed into CancelStreamBean.
                        val responseBody = response.body()
                            ?: response.errorBody()?.string()

                        return@withContext NetworkManager.gson.fromJson<CancelStreamBean?>(responseBody, object : TypeToken<CancelStreamBean>() {}.type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Request and parse failures are printed and passed to the network
                        // exception handler, then fall through to the null result.
                        NetworkManager.handleNetworkException(e, "/v1/threads/run/cancel")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Any failure at either try level ends here, so callers get null instead of an
                // exception.
                return@withContext null
            }
        }
    }

    /**
     * Supplies msgListener, streamSession and stopAudio. Reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var streamRequestManager: VoiceCallEventRelay

    private var currentMsgId: String? = null // TTS 唯一 ID
    private var audioStarted: Boolean = false // 当前消息是否播放过

    /**
     * lazy keeps a single Runnable instance, so removeCallbacks finds the exact task that
     * postDelayed queued.
     */
    private val stopTask by lazy {
        Runnable {
            Logger.log("voice_call_log", LogOptions(true, 1)) { "播放30s不发音频，自动停止播放" }

            // Marks the stop as a buffer timeout, so stopAudio passes BUFFER_TIMEOUT as the end
            // reason.
            stopAudio(bufferTimeout = true)
        }
    }

    // 音频播放监听
    private val playerListener = object : StreamAudioPlayer.PlayerCallback {
        override fun onStateChanged(state: Int, reason: AudioEndReason?) {
            // 开始播放
            if (state == Player.STATE_READY) {
                // Only the first READY state of a message reports start. Later READY states after
                // rebuffering are ignored until audioStarted is reset.
                if (!audioStarted) {
                    streamRequestManager.msgListener?.onAudioMsgPlayStart()
                }

                audioStarted = true
            }

            // 当播放结束时触发
            if (state == Player.STATE_ENDED) {
                // 当前消息是否play完成
                currentMsgId = null
                streamRequestManager.msgListener?.let {
                    // A null reason counts as a normal finish. For example, BY_INTERRUPTED or
                    // BUFFER_TIMEOUT reports false together with that reason.
                    it.onAudioMsgPlayEnd(reason == null, reason)
                    it.onComplete()
                }
            }

            // Buffering arms the 30 s buffer timeout and every other state disarms it, so the timer
            // only runs while buffering. Repeated buffering reports each post the task, but
            // removeCallbacks clears all of them.
            if (state == Player.STATE_BUFFERING) {
                // 缓冲中，30s 内仍无音频则自动停止播放
                MainHandler.get().postDelayed(stopTask, 30000)
            } else {
                // 停止定时任务
                MainHandler.get().removeCallbacks(stopTask)
            }
        }
    }

    // 音频流
    fun sendAudio(msgId: String, data: ByteArray, isLast: Boolean) {
        // Main.immediate keeps chunks and a later cancelStream on the main thread in call order.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            Logger.log("voice_call_log", LogOptions(true, 1)) { "开始播放音频, MsgId: $msgId, last=$isLast" }

            // currentMsgId is cleared only when playback ends (STATE_ENDED), so onAudioMsgPlayStart
            // fires once per message, not once per chunk.
            if (currentMsgId == null) {
                // A new message starts with a fresh flag, so its first READY state fires
                // onAudioMsgPlayStart again.
                audioStarted = false
            }

            currentMsgId = msgId

            StreamAudioPlayer.playAudioFromByteArray(data, msgId, isLast, playerListener)
        }
    }

    override fun stopAudio(immediate: Boolean, interrupted: Boolean, bufferTimeout: Boolean) {
        // 停止定时任务
        MainHandler.get().removeCallbacks(stopTask)

        // 停止播放
        val reason = if (interrupted) AudioEndReason.BY_INTERRUPTED else if (bufferTimeout) AudioEndReason.BUFFER_TIMEOUT else null
        
        // interrupted takes priority over bufferTimeout. When both are false, the reason is null
        // and later reads as a normal end.
        StreamAudioPlayer.stop(immediate, reason)
    }

    fun cancelStream(params: CancelStreamParams?) {
        // Local teardown runs first in every case. A null params only skips the server-side cancel
        // request.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            // 取消底层请求
            cancelRequestInternal(streamRequestManager.streamSession)

            // 以打断原因停止播放
            streamRequestManager.stopAudio(interrupted = true)

            // 发送取消请求
            if (params == null) return@launch

            try {
                Logger.log("voice_call_log") { "发送取消流请求, GroupId: ${params.groupId}" }

                // postCancelStream already catches its own errors and returns null, so this catch
                // covers only what escapes it.
                val result = postCancelStream(params)
                // baseResp is null when the request failed or the response could not be parsed.
                val baseResp = result?.baseResp

                Logger.log("voice_call_log") { "取消流请求结果: $baseResp" }
            } catch (e: Exception) {
                Logger.log("voice_call_log") { "取消流请求失败: $e" }
            }
        }
    }
}
