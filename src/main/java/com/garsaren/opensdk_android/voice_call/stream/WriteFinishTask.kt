package com.garsaren.opensdk_android.voice_call.stream

import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope

/**
 * Turns the finished speech file into the 16-bit mono WAV of newFilePath() and ends the recording
 * with it (with no file when that fails).
 */
internal class WriteFinishTask(
    private val fileWriter: RecordFileWriter,
    private val session: RecordSession
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val wav = try {
            val pcm = File(fileWriter.filePath).readBytes()
            File(fileWriter.newFilePath()).also { writeWav(it, pcm, MMVoiceCallManager.voiceCallConfig.vadSampleRate.value) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        session.finishRecording(true, file = wav)
    }

    private fun writeWav(file: File, pcm: ByteArray, sampleRate: Int) {
        DataOutputStream(FileOutputStream(file)).use { out ->
            fun le32(v: Int) = out.writeInt(Integer.reverseBytes(v))
            fun le16(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            out.writeBytes("RIFF"); le32(36 + pcm.size); out.writeBytes("WAVE")
            out.writeBytes("fmt "); le32(16); le16(1); le16(1)
            le32(sampleRate); le32(sampleRate * 2); le16(2); le16(16)
            out.writeBytes("data"); le32(pcm.size)
            out.write(pcm)
        }
    }
}
