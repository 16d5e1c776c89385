/*
 * Holds the file side of one recording: the output stream, the isRecording flag, a ring buffer of
 * frames captured before speech, and paths under the app's files directory in audiomsg.
 * VadRecorder opens, writes and closes fileOutput and switches isRecording as the recorder state
 * changes. stop() clears the flag and closes the stream. The sample rate is read from the voice
 * call config the first time it is needed.
 */
package com.garsaren.opensdk_android.voice_call.stream

import com.konovalov.vad.webrtc.config.SampleRate
import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager
import com.garsaren.opensdk_android.voice_call.buffer.RingBuffer
import com.garsaren.opensdk_android.voice_call.config.frameSize
import com.garsaren.opensdk_android.voice_call.util.AudioUtil
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 录音文件写入器
 * 负责将录制的音频帧写入到文件中。
 * [session]：持有一个 RecordSession 类型的引用，用于在文件写入时进行交互。
 * [frameBuffer]: [RingBuffer] 对象，用于在切换到文件录制之前录制一定数量的音频帧，是一种预热缓存
 * [maxFileSize]：以字节为单位的最大文件大小；
 */
internal class RecordFileWriter {

    // 连接到管理整个录制过程的 RecordSession 对象
    var session: RecordSession? = null
    // 音频文件流
    var fileOutput: FileOutputStream? = null
    // 标志当前是否正在录制
    var isRecording = false

    // 音频缓存路径
    private val dirFile = lazy {
        File(MMVoiceCallManager.applicationContext.filesDir.toString() + "/audiomsg")
    }
    // 时间戳格式化器，用于生成录音文件名
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")
    // 采样率
    private val sampleRateLazy = lazy {
        MMVoiceCallManager.voiceCallConfig.vadSampleRate
    }
    /**
     * maxFileSize is set during construction and reads this getter, so
     * MMVoiceCallManager.voiceCallConfig must already be set when a RecordFileWriter is created.
     */
    private val sampleRate: SampleRate get() = sampleRateLazy.value
    // 用于初始化录制文件缓冲区，以一定数量的音频帧作为预热缓存，用于缓冲部分音频数据
    val frameBuffer by lazy {
        // The capacity is the frame count AudioUtil returns for this rate, frame size and 50, plus
        // 4 extra frames.
        RingBuffer<ShortArray>(AudioUtil.getFramesCount(sampleRate.value, sampleRate.frameSize().value, 50) + 4)
    }
    // 文件最大总大小, 额外加 1024 字节
    val maxFileSize: Long = AudioUtil.getMaxFileSize(sampleRate.value, 2, 1, 60000L) + 1024
    // 临时录制文件的路径
    val filePath get():String {
        if (!dirFile.value.exists())
            dirFile.value.mkdirs()
        // Every recording uses this same temp file. Reading the getter also creates the audiomsg
        // directory, so the parent folder exists before VadRecorder opens the stream.
        return MMVoiceCallManager.applicationContext.filesDir.toString() + "/audiomsg/temp"
    }

    // 取消当前录制，但不合成文件
    fun stop() {
        isRecording = false
        try {
            fileOutput?.run {
                flush()
                close()
            }
            // fileOutput is set to null only if flush and close succeed. If either throws, the old
            // reference is kept.
            fileOutput = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 根据当前时间生成录音文件路径
    fun newFilePath(): String {
        val date = Date(System.currentTimeMillis())
        // Names have one-second resolution from the yyyy-MM-dd-HH-mm-ss pattern, so two calls in
        // the same second return the same path.
        return MMVoiceCallManager.applicationContext.filesDir.toString() + "/audiomsg/mmopensdk_req_" + dateFormat.format(date).replace(" ", "") + ".wav"
    }
}
