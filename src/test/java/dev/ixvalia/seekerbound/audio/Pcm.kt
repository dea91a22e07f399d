package dev.ixvalia.seekerbound.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** 16-bit PCM for the audio tests: a 44.1 kHz mono tone, and what it becomes at 48 kHz stereo. */
object Pcm {
    fun tone(frames: Int) = ShortArray(frames) { (sin(2 * PI * 440 * it / 44_100) * 12_000).toInt().toShort() }

    fun bytes(samples: ShortArray): ByteArray =
        ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }.array()

    fun shorts(pcm: ByteArray) = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }

    /** The tone at 48 kHz stereo by linear interpolation between its frames. */
    fun resampled(tone: ShortArray) = (0 until ((tone.size - 1) * 48_000L + 44_099).div(44_100).toInt()).flatMap {
        val index = (it * 44_100L / 48_000).toInt()
        val fraction = (it * 44_100L % 48_000) / 48_000.0
        val value = (tone[index] + (tone[index + 1] - tone[index]) * fraction).roundToInt().toShort()
        listOf(value, value)
    }

    fun assertClose(expected: List<Short>, actual: ShortArray) {
        assertEquals(expected.size, actual.size)
        expected.forEachIndexed { i, value -> assertTrue("frame ${i / 2}", abs(value - actual[i]) <= 1) }
    }
}
