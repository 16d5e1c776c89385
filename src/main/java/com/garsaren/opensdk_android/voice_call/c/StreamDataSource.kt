/*
 * Serves byte chunks pushed by StreamAudioPlayer to ExoPlayer as one stream of unknown length.
 * enqueue puts chunks on a blocking queue, and read takes them, returning at most maxLength bytes
 * per call. Whatever read cannot return is kept in pendingChunk for the next call. An empty chunk
 * ends the stream, and from then on every read returns end of input.
 */
package com.garsaren.opensdk_android.voice_call.c

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.garsaren.opensdk_android.voice_call.util.LogOptions
import com.garsaren.opensdk_android.voice_call.util.Logger
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.min

// 流数据源实现类（核心逻辑在此）
class StreamDataSource : BaseDataSource(true) {
    // 注意：队列溢出、线程安全等问题可自行处理
    // - 队列溢出：设置 LinkedBlockingQueue 的容量上限（例如 put 新块时，检查队列大小，超过阈值则丢弃最老的块），避免无限堆积数据消耗内存。
    // - 线程安全：LinkedBlockingQueue 本身是线程安全的，但如果多线程直接共享 pendingChunk 会有问题。可让 read() 方法声明为 synchronized，简单粗暴地保证同时只有一个线程读取，避免读/写竞争。
    // - Content-Type 设置不对：如果音频格式是别的（如 WAV），要相应地把 Content-Type 改成 audio/wav，这样播放器才能正确解码。

    private var uri: Uri? = null

    // 生产者端（比如 playAudioFromByteArray 调用）放入数据块，消费者端（StreamDataSource 的 read 方法）取出并供播放器读取。
    private val chunkQueue = LinkedBlockingQueue<ByteArray>()

    // pendingChunk 是一个局部缓冲区，用来存放上次从队列里拿到、但还没读完的那部分数据；
    // 用来支持分段读取（读一半），避免丢失，实现边读边播而不漏数据。
    private var pendingChunk: ByteArray = ByteArray(0)

    // 客户端发送的数据量
    private var bytesQueued = 0

    // bytesRead：客户端应用发送给播放器的数据量，一般用于调试、统计播放进度或结束判断（比如确保拿够了就停）；
    // 不直接决定播放器读取速度，播放器自己根据需要来拉数据。客户端这里可以看情况统计，也可不统计。
    private var bytesRead = 0

    // 流数据结束标识
    private var end = false

    /**
     * With an unset length, the player keeps calling read until it returns end of input.
     */
    override fun open(dataSpec: DataSpec): Long {
        // 通知事件：传输将要开始
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        // 通知事件：传输开始
        transferStarted(dataSpec)
        // 流媒体时长未知，返回 -1
        return C.LENGTH_UNSET.toLong()
    }

    override fun getUri(): Uri? = uri

    /**
     * 注意：里面有阻塞逻辑！
     */
    override fun read(target: ByteArray, offsetForReadTarget: Int, maxLength: Int): Int {
        // Once the end marker has been seen, reads return at once instead of calling take() on a
        // queue that may stay empty and block.
        if (end) {
            Logger.log("voice_call_log", LogOptions(true)) {
                "StreamDataSource hasReturnEnd: $end, offset: $offsetForReadTarget, length: $maxLength, buffer.size: ${target.size}"
            }
            return C.RESULT_END_OF_INPUT
        }
        // 上次剩余的数据（有就继续读，没有就从队列里拿新块）
        val currentChunk = if (pendingChunk.isNotEmpty()) {
            pendingChunk
        } else {
            // 阻塞式取出数据块（示例简化，实际需处理超时等逻辑）
            chunkQueue.take() // take 阻塞，直到有新数据块或中断。
        }
        // Only the empty array enqueued for isEnd arrives here, since StreamAudioPlayer never
        // enqueues empty data chunks.
        if (currentChunk.isEmpty()) {
            Logger.log("voice_call_log", LogOptions(true)) { "StreamDataSource read end of stream" }
            end = true
            return C.RESULT_END_OF_INPUT
        }
        // 实际能读的长度（当前块大小和缓冲区剩余空间取小）
        val bytesToRead = min(currentChunk.size, maxLength)
        // 用 System.arraycopy 把数据从当前块拷贝到 target 缓冲区。
        System.arraycopy(currentChunk, 0, target, offsetForReadTarget, bytesToRead)

        // 若当前块已读完，清空 pendingChunk；否则保留剩余数据供下次读取
        if (bytesToRead <= currentChunk.size) {
            // For a 1000-byte chunk and maxLength 400, reads return 400, 400 and 200, leaving 600,
            // 200 and then an empty slice pending; the next read takes from the queue.
            pendingChunk = currentChunk.sliceArray(bytesToRead until currentChunk.size)
        }
        // bytesTransferred notifies the transfer listeners held by the base class; bytesRead is
        // only a running total.
        bytesTransferred(bytesToRead)
        bytesRead += bytesToRead
        return bytesToRead
    }

    /**
     * 客户端传递过来的数据块放入队列
     */
    fun enqueue(byteArray: ByteArray) {
        Logger.log("voice_call_log", LogOptions(true)) { "StreamDataSource enqueue, size: ${byteArray.size}" }
        // The queue has no capacity bound, so put does not block; bytesQueued is only a count.
        bytesQueued += byteArray.size
        chunkQueue.put(byteArray)
    }

    override fun getResponseHeaders(): MutableMap<String, List<String>> {
        return mutableMapOf("Content-Type" to mutableListOf("audio/mpeg"))
    }

    /**
     * Nothing is reset on close; StreamAudioPlayer gives each new stream a new instance.
     */
    override fun close() {}
}
