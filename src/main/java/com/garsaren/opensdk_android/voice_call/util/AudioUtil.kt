package com.garsaren.opensdk_android.voice_call.util

import android.content.Context
import android.net.Uri
import java.io.File

object AudioUtil {

    /** The bytes behind a content or file URI as lowercase hex; null when they can't be read. */
    fun uriToHex(context: Context, uri: String): String? = try {
        context.contentResolver.openInputStream(Uri.parse(uri))?.use { toHex(it.readBytes()) }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** A file's bytes as lowercase hex; null when it can't be read. */
    fun fileToHex(path: String): String? = try {
        toHex(File(path).readBytes())
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun toHex(bytes: ByteArray): String {
        val hex = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            hex.append(HEX[(b.toInt() shr 4) and 0xF]).append(HEX[b.toInt() and 0xF])
        }
        return hex.toString()
    }

    /** Whole frames of [frameSize] samples in [durationMs] at [sampleRate]. */
    fun getFramesCount(sampleRate: Int, frameSize: Int, durationMs: Int): Int =
        (sampleRate.toLong() * durationMs / 1000 / frameSize).toInt()

    /** PCM size in KB of [durationMs] at [sampleRate]. */
    fun getMaxFileSize(sampleRate: Int, bytesPerSample: Int, channels: Int, durationMs: Long): Long =
        sampleRate.toLong() * bytesPerSample * channels * durationMs / 1000 / 1024

    private const val HEX = "0123456789abcdef"
}
