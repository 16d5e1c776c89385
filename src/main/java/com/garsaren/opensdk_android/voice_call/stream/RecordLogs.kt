package com.garsaren.opensdk_android.voice_call.stream

internal object RecordStopLog : () -> String {
    override fun invoke() = "record stopped, partial recording dropped"
}

internal class FileOpenErrorLog(private val e: Exception) : () -> String {
    override fun invoke() = "record file open failed: ${e.message}"
}

internal class FallbackOpenErrorLog(private val e: Exception) : () -> String {
    override fun invoke() = "record file open failed after clearing the cache: ${e.message}"
}

/** 16-bit samples as little-endian PCM bytes. */
internal fun ShortArray.toBytes(): ByteArray {
    val bytes = ByteArray(size * 2)
    forEachIndexed { i, sample ->
        bytes[i * 2] = sample.toByte()
        bytes[i * 2 + 1] = (sample.toInt() shr 8).toByte()
    }
    return bytes
}
