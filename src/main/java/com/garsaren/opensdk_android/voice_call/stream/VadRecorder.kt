/*
 * Receives each audio frame from an AudioSink and feeds it to the WebRTC VAD through a
 * VadSpeechListener. It then drives a RecordFileWriter by recorder state. While Init, frames go
 * into a pre-roll buffer. While Speech, the temp file is opened and written, with buffered frames
 * first. When the state leaves Speech, the stream is closed and WriteFinishTask runs on the IO
 * dispatcher. handleRecordEnd decides from elapsed time whether the session finishes normally or
 * as too short.
 */
package com.garsaren.opensdk_android.voice_call.stream

import com.konovalov.vad.webrtc.VadWebRTC
import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager
import com.garsaren.opensdk_android.voice_call.audio.AudioSink
import com.garsaren.opensdk_android.voice_call.util.AudioCacheManager
import com.garsaren.opensdk_android.voice_call.util.LogOptions
import com.garsaren.opensdk_android.voice_call.util.Logger
import com.garsaren.opensdk_android.voice_call.util.MainHandler
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class VadRecorder : AudioSink.AudioDataListener {

    /**
     * Stays Init until SpeechStartTask sets Speech. finishRecording(done = true) moves it to End.
     */
    var state = RecordState.Init
    /**
     * Zero means speech never started, and handleRecordEnd treats that as too short.
     */
    var recordStartTime = 0L
    var session: RecordSession? = null
    var vad: VadWebRTC? = null
    var sink: AudioSink? = null
    var pendingStop: Runnable? = null
    /**
     * Lazy, so the same Runnable instance is passed to postDelayed and removeCallbacks. A new
     * instance each time could not be removed.
     */
    val stopRunnable: Runnable by lazy { Runnable { handleRecordEnd(false) } }

    /**
     * Fields are nulled after release, so a repeated call skips them.
     */
    fun release() {
        sink?.release()
        sink = null
        vad?.close()
        vad = null
    }

    override fun onAudioData(audioData: ShortArray) {
        try {
            // 送入 VAD
            vad?.setContinuousSpeechListener(audioData, VadSpeechListener(audioData, this))
            val session = this.session ?: return
            val fileWriter = session.fileWriter
            // Nothing is buffered or written unless both session links are set. RecordSession sets
            // fileWriter.session in its constructor.
            val recordSession = fileWriter.session ?: return
            Logger.log("voice_call_log") { "writeAudioData, vadStatus: ${recordSession.recorder.state}, isRecording: ${fileWriter.isRecording}" }
            // 开始录音
            if (!fileWriter.isRecording && recordSession.recorder.state == RecordState.Speech) {
                // The flag is set before opening. A failed open is therefore not retried on later
                // frames, and the write block below does nothing while fileOutput is null.
                fileWriter.isRecording = true
                fileWriter.fileOutput?.apply {
                    try {
                        flush()
                        close()
                        fileWriter.fileOutput = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The old temp file is deleted before a new stream is opened on the same path.
                if (fileWriter.fileOutput == null) {
                    val audioFile = File(fileWriter.filePath)
                    if (audioFile.exists()) {
                        audioFile.delete()
                    }
                    try {
                        fileWriter.fileOutput = FileOutputStream(fileWriter.filePath)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger.log("voice_call_log", LogOptions(toast = true), FileOpenErrorLog(e))
                        // 清理缓存后重试
                        try {
                            // On failure, the audiomsg cache is cleared and the open is retried
                            // once. If that also fails, fileOutput stays null and no speech frames
                            // are written.
                            AudioCacheManager.clearCache("audiomsg")
                            fileWriter.fileOutput = FileOutputStream(fileWriter.filePath)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Logger.log("voice_call_log", LogOptions(toast = true), FallbackOpenErrorLog(e))
                        }
                    }
                }
            }
            // 结束录音
            else if (fileWriter.isRecording && recordSession.recorder.state != RecordState.Speech) {
                // Speech ended: the stream is flushed and closed before WriteFinishTask starts on
                // IO. It runs even when no file was opened or closing failed: the recording ends
                // with what was written, or without a file when there is none.
                fileWriter.isRecording = false
                fileWriter.fileOutput?.apply {
                    try {
                        flush()
                        close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                fileWriter.fileOutput = null
                CoroutineScope(Dispatchers.IO).launch(block = WriteFinishTask(fileWriter, recordSession))
            }
            // 继续录音
            if (recordSession.recorder.state == RecordState.Speech) {
                // 语音段
                fileWriter.fileOutput?.apply {
                    // 写入头音频
                    if (fileWriter.frameBuffer.frames.size > 0) {
                        // Pre-roll frames are written ahead of the current frame, so the file
                        // includes audio from before speech was detected. Clearing the buffer
                        // ensures they are written only once.
                        fileWriter.frameBuffer.frames.forEach { write(it.toBytes()) }
                        fileWriter.frameBuffer.frames.clear()
                    }
                    this.write(audioData.toBytes())
                    // The stream is flushed after every frame, so the file holds all frames
                    // written so far when it is closed.
                    flush()
                }
            }
            // 写入队列
            if (recordSession.recorder.state == RecordState.Init) {
                // Only in Init. Keeps the newest capacity frames by dropping the oldest; for
                // example, with capacity 10 the 11th frame removes frames[0].
                fileWriter.frameBuffer.apply {
                    frames.add(audioData)
                    if (frames.size > capacity) {
                        frames.removeAt(0)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception is printed and the rest of this frame's handling is skipped. The next
            // callback proceeds normally.
            e.printStackTrace()
        }
    }

    // 结束录音，并判断录音时长是否过短
    fun handleRecordEnd(vadTimeout: Boolean) {
        // Both the pending stop and the max-time stop are unscheduled, so a later post cannot end
        // the recording a second time.
        pendingStop?.let { MainHandler.handler.removeCallbacks(it) }
        pendingStop = null
        MainHandler.handler.removeCallbacks(stopRunnable)
        if (vadTimeout) {
            // 预留100ms
            val realMinTime = 1L
            // Elapsed time minus vadTimeout. For example, with vadTimeout 1500, a start at 0 and
            // now at 1550, this gives 50. That falls in [1, 100], so the recording ends as too
            // short.
            val realDuration = System.currentTimeMillis() - recordStartTime - MMVoiceCallManager.voiceCallConfig.vadTimeout
            if (realMinTime <= realDuration && realDuration < 101L) {
                Logger.log("voice_call_log") { "handleRecordEnd vad timeout but record time invalid, realDuration: ${System.currentTimeMillis() - recordStartTime - MMVoiceCallManager.voiceCallConfig.vadTimeout}" }
                session?.finishRecording(done = false, tooShort = true)
                return
            }
        }
        // With a start at 0 and now at 800, tooShort is true and finishRecording gets done =
        // false. At 1200 it gets done = true.
        val tooShort =
            if (recordStartTime == 0L) {
                true
            } else {
                System.currentTimeMillis() - recordStartTime < 1000L
            }
        Logger.log("voice_call_log") { "handleRecordEnd tooShort: $tooShort, recordStartTime: $recordStartTime" }
        // If done is true while the state is Speech, finishRecording only sets End. The next
        // onAudioData call then closes the file and starts WriteFinishTask.
        session?.finishRecording(done = !tooShort, tooShort = tooShort)
    }
}
