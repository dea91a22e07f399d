/*
 * Processes interleaved little-endian stereo float frames through trim gain, three EQ bands, a
 * sweepable high- or low-pass and an echo. Another thread writes target. Every 64 frames, process
 * glides current toward target and retunes the four Biquads from the smoothed values.
 */
package dev.ixvalia.seekerbound.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

class DeckDsp {
    data class Controls(
        val low: Double = 0.0, val mid: Double = 0.0, val high: Double = 0.0,
        val filter: Double = 0.0, val echo: Double = 0.0,
        val delay: Double = 0.35, val trim: Double = 0.0,
    )

    @Volatile var target = Controls()
    private var current = Controls()
    private val filters = List(4) { Biquad() }
    /**
     * Two seconds at 48 kHz plus two slots covers the 96,000-sample maximum delay and the extra
     * neighbouring tap.
     */
    private val delayLeft = DoubleArray(48_000 * 2 + 2)
    private val delayRight = DoubleArray(48_000 * 2 + 2)
    /**
     * A feedback value is written at slot fi and read back when that slot comes round 128 frames
     * later, which adds that lag to each echo repeat.
     */
    private val feedbackLeft = DoubleArray(128)
    private val feedbackRight = DoubleArray(128)
    private var write = 0
    private var quantum = 0
    private var frequency = 22_000.0
    private var filterQ = 1.0
    private var trimGain = 1.0
    // Per-update smoothing factor; controls are re-read every 64 frames.
    private val smooth = 1 - exp(-0.05333333333333333)
    private fun update() {
        val t = target; val c = current
        current = Controls(approach(c.low,t.low),approach(c.mid,t.mid),approach(c.high,t.high),approach(c.filter,t.filter),approach(c.echo,t.echo),approach(c.delay,t.delay),approach(c.trim,t.trim))
        filters[0].set("lowshelf", 250.0, current.low); filters[1].set("peaking", 1_000.0, current.mid); filters[2].set("highshelf", 4_000.0, current.high)
        // Zero or positive values sweep a high-pass up from 20 Hz, so 0.5 gives about 632 Hz.
        // Negative values sweep a low-pass down from 22 kHz to 44 Hz at -1.
        val wet = abs(t.filter); val targetFrequency = if (t.filter >= 0) 20.0 * 1_000.0.pow(wet) else 22_000.0 * 0.002.pow(wet)
        // Trim is in dB, converted to linear. Q eases from 1.0 toward 0.7, and Biquad reads it in
        // dB for these two types.
        frequency += (targetFrequency - frequency) * smooth; filterQ += (0.7 - filterQ) * smooth; trimGain += (10.0.pow(t.trim/20) - trimGain) * smooth; filters[3].set(if (t.filter >= 0) "highpass" else "lowpass", frequency, 0.0, filterQ)
    }
    private fun approach(a: Double, b: Double) = a + (b - a) * smooth
    fun process(input: ByteArray): ByteArray {
        require(input.size % 8 == 0); val src = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN); val out = ByteBuffer.allocate(input.size).order(ByteOrder.LITTLE_ENDIAN); val frames = input.size / 8
        repeat(frames) {
            // Since quantum starts at 0, the first frame always triggers an update before any
            // audio is filtered.
            if (quantum++ % 64 == 0) update()
            var l = src.float * trimGain; var r = src.float * trimGain
            filters.forEach { l = it.sample(l, 0); r = it.sample(r, 1) }
            // The delay is converted to samples: 0.35 s gives 16,800, with n as the whole part and
            // f blending two adjacent taps.
            val t = (current.delay * 48_000).coerceIn(1.0, 96_000.0); val n = t.toInt(); val f = t - n
            val di = (write - n + delayLeft.size) % delayLeft.size; val dj = (di - 1 + delayLeft.size) % delayLeft.size
            val dl = delayLeft[di] * (1 - f) + delayLeft[dj] * f; val dr = delayRight[di] * (1 - f) + delayRight[dj] * f
            // Quantum was already incremented above, so subtracting 1 gives this frame's own slot.
            val fi = (quantum - 1).mod(128); delayLeft[write] = l + feedbackLeft[fi]; delayRight[write] = r + feedbackRight[fi]
            feedbackLeft[fi] = dl * current.echo * .7; feedbackRight[fi] = dr * current.echo * .7
            // The output is the dry signal plus the delayed signal scaled by echo.
            write = (write + 1) % delayLeft.size; out.putFloat((l + dl * current.echo).toFloat()); out.putFloat((r + dr * current.echo).toFloat())
        }; return out.array()
    }
}
