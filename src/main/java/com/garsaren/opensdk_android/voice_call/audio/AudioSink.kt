package com.garsaren.opensdk_android.voice_call.audio

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.garsaren.opensdk_android.voice_call.MMVoiceCallManager

/**
 * Reads 16-bit mono frames from the microphone on its own thread and hands each one to [listener].
 * [onStop] runs once the sink is released.
 */
class AudioSink(private val listener: AudioDataListener, private val onStop: () -> Unit) {

    interface AudioDataListener {
        fun onAudioData(audioData: ShortArray)
    }

    @Volatile
    var isRecording = false
        private set

    /** False when the microphone can't be opened or started. */
    fun start(sampleRate: Int, frameSize: Int): Boolean {
        val context = MMVoiceCallManager.applicationContext
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        val record = try {
            val minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioRecord(
                MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, frameSize * 2 * 4)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        record.startRecording()
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            return false
        }
        isRecording = true
        Thread({ readFrames(record, frameSize) }, "AudioSink").start()
        return true
    }

    private fun readFrames(record: AudioRecord, frameSize: Int) {
        try {
            while (isRecording) {
                val frame = ShortArray(frameSize)
                var read = 0
                while (read < frameSize && isRecording) {
                    val count = record.read(frame, read, frameSize - read)
                    if (count < 0) return
                    read += count
                }
                if (read == frameSize && isRecording) listener.onAudioData(frame)
            }
        } finally {
            isRecording = false
            record.stop()
            record.release()
        }
    }

    fun release() {
        if (!isRecording) return
        isRecording = false
        onStop()
    }
}
