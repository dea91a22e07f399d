/*
 * Converts mono or stereo, 16-bit or float PCM at 8–192 kHz into 48 kHz stereo 16-bit
 * little-endian PCM by linear interpolation. State carries across calls so consecutive chunks join
 * without gaps: the last input frame is kept for interpolating into the next chunk, and phase
 * keeps the fractional position. A change in source rate discards that state.
 */
package dev.ixvalia.seekerbound.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

class PcmResampler {
    private var rate = 0
    /**
     * Position in source frames scaled by 48,000, so each output frame advances it by the source
     * rate using whole integers.
     */
    private var phase = 0L
    private var previousLeft = 0.0
    private var previousRight = 0.0
    private var previous = false

    fun convert(input: ByteArray, channels: Int, sampleRate: Int, floating: Boolean = false): ByteArray {
        require(channels in 1..2)
        require(sampleRate in 8_000..192_000)
        val sampleSize = if (floating) 4 else 2
        require(input.size % (channels * sampleSize) == 0)
        if (rate != sampleRate) {
            rate = sampleRate
            phase = 0L
            previous = false
        }
        val sourceFrames = input.size / channels / sampleSize
        // Returns without changing the carried frame or phase, though a rate change above may
        // already have reset them.
        if (sourceFrames == 0) return ByteArray(0)
        val extra = if (previous) 1 else 0
        val left = DoubleArray(sourceFrames + extra)
        val right = DoubleArray(sourceFrames + extra)
        var itemIndex = 0
        if (previous) {
            left[itemIndex] = previousLeft
            right[itemIndex] = previousRight
            itemIndex += 1
        }
        val source = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN)
        for (item in 0 until sourceFrames) {
            fun sample(): Double = if (floating) {
                source.float.toDouble().coerceIn(-1.0, 1.0)
            } else {
                source.short.toDouble() / 32768.0
            }
            left[itemIndex + item] = sample()
            // Mono input is copied to both channels.
            right[itemIndex + item] = if (channels == 2) sample() else left[itemIndex + item]
        }
        // Linear interpolation to 48 kHz stereo 16-bit output
        val scale = 48_000L
        // The final frame ends the last interpolation interval, so phase must stay below it for
        // index + 1 to stay in range.
        val sourceLimit = (sourceFrames - 1 + extra) * scale
        // This is the ceiling of the remaining span divided by the step. Example: a first 44,100
        // Hz chunk of 441 frames gives sourceLimit 21,120,000 and 479 outputs; phase ends at
        // 21,123,900, so 3,900 carries over.
        val outputCount = maxOf(0L, sourceLimit - phase + rate - 1L) / rate
        val output = ByteBuffer.allocate(outputCount.toInt() * 4).order(ByteOrder.LITTLE_ENDIAN)
        while (phase < sourceLimit) {
            val index = (phase / scale).toInt()
            val fraction = (phase % scale).toDouble() / scale
            for (target in arrayOf(left, right)) {
                val sampleValue = target[index] + (target[index + 1] - target[index]) * fraction
                // Full-scale 1.0 becomes 32768, which the clamp limits to 32767.
                val short = (sampleValue * 32768.0).roundToInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                output.putShort(short.toShort())
            }
            phase += rate
        }
        // Rebases phase so the kept last frame becomes index 0 on the next call.
        phase -= sourceLimit
        previousLeft = left.last()
        previousRight = right.last()
        previous = true
        return output.array().copyOf(output.position())
    }
}
