// Stand-in for ExoPlayer 2 (a media player and renderer, not served here): a plain player that
// reads its media source to the end and reports its states, so the project's player code runs.
package com.google.android.exoplayer2.upstream

import android.net.Uri

interface DataSource {
    fun open(dataSpec: DataSpec): Long
    fun read(target: ByteArray, offsetForReadTarget: Int, maxLength: Int): Int
    fun getUri(): Uri?
    fun getResponseHeaders(): Map<String, List<String>>
    fun close()

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}

class DataSpec(val uri: Uri)

class DefaultAllocator(val trimOnReset: Boolean, val individualAllocationSize: Int)

/** Counts what a source transfers between open and close. */
abstract class BaseDataSource(val isNetwork: Boolean) : DataSource {
    var openedSpec: DataSpec? = null
        private set
    var bytesTransferredTotal = 0L
        private set

    protected fun transferInitializing(dataSpec: DataSpec) {
        bytesTransferredTotal = 0
    }

    protected fun transferStarted(dataSpec: DataSpec) {
        openedSpec = dataSpec
    }

    protected fun bytesTransferred(bytesTransferred: Int) {
        bytesTransferredTotal += bytesTransferred
    }
}
