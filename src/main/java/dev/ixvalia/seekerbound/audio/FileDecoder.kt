/*
 * Decodes one compressed audio file on a background daemon thread and streams it into a bounded
 * PcmPipe as 48 kHz stereo 16-bit PCM. MediaExtractor feeds compressed samples to a MediaCodec
 * decoder. Each decoded buffer is trimmed to the start position, converted by a PcmResampler and
 * offered to the pipe. The status fields are volatile so other threads can poll readiness, end,
 * error, position and format while the worker runs, and stop() ends the worker.
 */
package dev.ixvalia.seekerbound.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The worker starts during construction, and there is no way to move an instance to another
 * position, so each instance decodes one file from one start point; generation is used only in the
 * thread name.
 */
class FileDecoder(
    val path: String,
    val startSeconds: Double,
    val generation: Int,
) {
    /**
     * Holds output already resampled to 4-byte stereo frames.
     */
    val pipe: PcmPipe = PcmPipe()
    /**
     * Starts true, so the worker sets up the codec and sets ready, but decodes nothing until
     * another thread clears this flag.
     */
    @Volatile var paused: Boolean = true
    private val stopped = AtomicBoolean(false)
    @Volatile var ready: Boolean = false
    @Volatile var ended: Boolean = false
    @Volatile var error: String = ""
    @Volatile var duration: Double = 0.0
    /**
     * End time of the last buffer written to the pipe, in seconds; it starts at the requested
     * position.
     */
    @Volatile var decodedSeconds: Double = startSeconds
    /**
     * These are the decoder's rate and channel count before resampling, set only on a format
     * change; the data in the pipe is always 48 kHz stereo.
     */
    @Volatile var outputRate: Int = 0
    @Volatile var outputChannels: Int = 0
    @Volatile var mime: String = ""
    private val worker = Thread({ run() }, "Seekerbound-decoder-$generation")

    init {
        worker.isDaemon = true
        worker.start()
    }

    /**
     * The flag is set before the interrupt so the loop exits even if the interrupt misses a sleep.
     * Clearing the pipe discards audio that has not been read yet.
     */
    fun stop() {
        stopped.set(true)
        worker.interrupt()
        pipe.clear()
    }

    private fun run() {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            // Any failure from here on is caught below and stored in error instead of reaching the
            // caller.
            require(File(path).isFile) { "Compressed audio file missing" }
            extractor.setDataSource(path)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("No audio track in file")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                // KEY_DURATION is in microseconds; when it is absent, duration stays 0.
                duration = format.getLong(MediaFormat.KEY_DURATION) / 1_000_000.0
            }
            // Requests 16-bit output, but the format-change branch still accepts float if the
            // decoder reports it.
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()
            val startUs = maxOf(0.0, startSeconds) * 1_000_000.0
            // The seek lands on the sync sample at or before the target, so decoding may start
            // early; the extra frames are trimmed per buffer below. A negative start is treated as
            // 0.
            extractor.seekTo(startUs.toLong(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val info = MediaCodec.BufferInfo()
            var sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var sourceChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val resampler = PcmResampler()
            var floatOutput = false
            var inputDone = false
            ready = true
            while (!stopped.get() && !ended) {
                // Throttles while paused or while more than 18,000 frames (0.375 s at 48 kHz) are
                // queued, which leaves room under the pipe's 24,000-frame cap for the next buffer.
                if (paused || pipe.queuedFrames > 18_000) {
                    Thread.sleep(8)
                    continue
                }
                if (!inputDone) {
                    // Both dequeue calls wait at most 1 ms, so each pass feeds input and drains
                    // output without blocking on either.
                    val inputIndex = codec.dequeueInputBuffer(1_000)
                    if (inputIndex >= 0) {
                        val input = codec.getInputBuffer(inputIndex)!!
                        val size = extractor.readSampleData(input, 0)
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged end-of-stream makes the decoder flush.
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                size,
                                extractor.getSampleTime(),
                                extractor.getSampleFlags(),
                            )
                            extractor.advance()
                        }
                    }
                }
                when (val outputIndex = codec.dequeueOutputBuffer(info, 1_000)) {
                    // Replaces the track's rate and channel count with what the decoder actually
                    // outputs; until this arrives, 16-bit samples are assumed.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outFormat = codec.outputFormat
                        sourceRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        sourceChannels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        val encoding = if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        } else AudioFormat.ENCODING_PCM_16BIT
                        require(encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                            "Unsupported platform PCM encoding $encoding"
                        }
                        floatOutput = encoding == AudioFormat.ENCODING_PCM_FLOAT
                        outputRate = sourceRate
                        outputChannels = sourceChannels
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER, MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                    else -> if (outputIndex >= 0) {
                        val output = codec.getOutputBuffer(outputIndex)!!
                        output.order(ByteOrder.LITTLE_ENDIAN)
                        val sampleSize = if (floatOutput) 4 else 2
                        val totalFrames = info.size / (sourceChannels * sampleSize)
                        // Frames before the requested start position are discarded
                        var skipFrames = 0
                        // Example: with startUs 10,000,000, a buffer at 9,980,000 µs and a rate of
                        // 44,100 Hz, 20,000 × 44,100 / 1,000,000 = 882 frames are skipped. The
                        // count is capped at the buffer's frame total.
                        if (info.presentationTimeUs < startUs) {
                            skipFrames = minOf(
                                totalFrames,
                                maxOf(0.0, (startUs - info.presentationTimeUs) * sourceRate / 1_000_000.0).toInt(),
                            )
                        }
                        // Writes only when frames remain after skipping and the buffer holds audio
                        // rather than codec setup data.
                        if (info.size > skipFrames * sourceChannels * sampleSize &&
                            (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                        ) {
                            output.position(info.offset + skipFrames * sourceChannels * sampleSize)
                            output.limit(info.offset + info.size)
                            val raw = ByteArray(output.remaining())
                            output.get(raw)
                            val converted = resampler.convert(raw, sourceChannels, sourceRate, floatOutput)
                            // dropOld = false keeps every decoded frame. While the pipe is full,
                            // the worker retries every 4 ms until a reader frees space or stop()
                            // is called.
                            while (!stopped.get() && !pipe.offer(converted, dropOld = false)) {
                                Thread.sleep(4)
                            }
                            // Uses the full buffer size, skipped frames included, so the value
                            // marks where this buffer ends in the file.
                            decodedSeconds = info.presentationTimeUs / 1_000_000.0 +
                                info.size.toDouble() / (sourceChannels * sampleSize) / sourceRate
                        }
                        // Every dequeued index goes back to the codec, including buffers that
                        // wrote nothing.
                        codec.releaseOutputBuffer(outputIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) ended = true
                    }
                }
            }
        } catch (_: InterruptedException) {
        } catch (error: Throwable) {
            // Also catches the require failures above. The message is stored for other threads to
            // read, and ended stays false.
            this.error = error.message ?: error.javaClass.simpleName
        } finally {
            // Each cleanup step is guarded separately, so one failure still lets the others run.
            try {
                codec?.stop()
            } catch (_: Throwable) {
            }
            try {
                codec?.release()
            } catch (_: Throwable) {
            }
            extractor.release()
        }
    }
}
