/*
 * A thread-safe FIFO of PCM byte chunks, measured in 4-byte frames and capped at maximumFrames.
 * Writers add whole chunks and either get refused when full or evict the oldest data. Readers take
 * bytes across chunk boundaries, and offset marks the read position inside the head chunk.
 */
package dev.ixvalia.seekerbound.audio

import java.util.ArrayDeque

class PcmPipe(val maximumFrames: Int = 24_000) {
    private val chunks = ArrayDeque<ByteArray>()
    private var offset = 0
    var queuedFrames: Int = 0
        private set
    var droppedFrames: Long = 0L
        private set
    var totalFrames: Long = 0L
        private set

    @Synchronized
    fun offer(data: ByteArray, dropOld: Boolean): Boolean {
        require(data.size % 4 == 0)
        val frames = data.size / 4
        // Refusal is all-or-nothing: a chunk that does not fit completely is not queued at all.
        if (!dropOld && queuedFrames + frames > maximumFrames) return false
        // Evicts whole chunks from the head, counting only the unread part of a partly read chunk.
        while (dropOld && queuedFrames + frames > maximumFrames && chunks.isNotEmpty()) {
            val removed = chunks.removeFirst().size - offset
            offset = 0
            queuedFrames -= removed / 4
            droppedFrames += removed / 4
        }
        // This branch is reached only with dropOld set; the chunk keeps its newest maximumFrames
        // frames and is offered again.
        if (frames > maximumFrames) {
            val kept = data.copyOfRange(data.size - maximumFrames * 4, data.size)
            droppedFrames += frames - maximumFrames
            return offer(kept, dropOld = true)
        }
        chunks.addLast(data)
        queuedFrames += frames
        totalFrames += frames
        return true
    }

    @Synchronized
    fun read(maximum: Int): ByteArray {
        // Example: maximum 10,000 with 5,000 frames queued yields 20,000 bytes. An empty pipe
        // yields an empty array.
        val wanted = maximum.coerceIn(0, 8192).coerceAtMost(queuedFrames) * 4
        val out = ByteArray(wanted)
        var written = 0
        while (written < wanted && chunks.isNotEmpty()) {
            val chunk = chunks.first
            val copied = minOf(chunk.size - offset, wanted - written)
            System.arraycopy(chunk, offset, out, written, copied)
            written += copied
            offset += copied
            if (offset == chunk.size) {
                chunks.removeFirst()
                offset = 0
            }
        }
        queuedFrames -= written / 4
        return out
    }

    @Synchronized
    fun clear() {
        chunks.clear()
        offset = 0
        queuedFrames = 0
    }
}
