/*
 * Runs a second-order IIR filter on two channels, with a separate state per channel. Call set to
 * load coefficients, then call sample once per value. Calling set again swaps the coefficients but
 * keeps the delay state, so the filter can be retuned mid-stream.
 */
package dev.ixvalia.seekerbound.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Transcription of the RBJ biquad equations used by the Web Audio API filter types, at a fixed
 * 48 kHz sample rate. Only the "peaking" type takes `q` as-is; the other types read it in dB.
 */
class Biquad {
    /**
     * Coefficients are stored already divided by a0, so these defaults pass input through
     * unchanged.
     */
    private var b0 = 1.0
    private var b1 = 0.0
    private var b2 = 0.0
    private var a1 = 0.0
    private var a2 = 0.0
    /**
     * There is one state slot per channel, so the channel passed to sample must be 0 or 1.
     */
    private val z1 = DoubleArray(2)
    private val z2 = DoubleArray(2)
    fun set(type: String, frequency: Double, gain: Double, q: Double = 0.7) {
        val sr = 48_000.0
        // The clamp keeps w strictly between 0 and π, so sin(w) and alpha stay positive.
        val w = 2.0 * PI * frequency.coerceIn(0.001, 23_999.999) / sr
        val (cw, sw) = cos(w) to sin(w)
        // A is the square root of the linear gain, so gain 0 gives A = 1 and the peaking and shelf
        // responses come out flat.
        val (a, alpha) = 10.0.pow(gain / 40.0) to sw / (when (type) { "peaking" -> q else -> 10.0.pow(q / 20.0) } * 2.0)
        val beta = sqrt(a) * 2.0 * (sw / sqrt(2.0))
        val c = when (type) {
            "lowpass" -> doubleArrayOf((1 - cw) / 2, 1 - cw, (1 - cw) / 2, 1 + alpha, -2 * cw, 1 - alpha)
            "highpass" -> doubleArrayOf((1 + cw) / 2, -(1 + cw), (1 + cw) / 2, 1 + alpha, -2 * cw, 1 - alpha)
            "peaking" -> doubleArrayOf(1 + alpha * a, -2 * cw, 1 - alpha * a, 1 + alpha / a, -2 * cw, 1 - alpha / a)
            "lowshelf" -> doubleArrayOf(a*((a+1)-(a-1)*cw+beta), 2*a*((a-1)-(a+1)*cw), a*((a+1)-(a-1)*cw-beta), (a+1)+(a-1)*cw+beta, -2*((a-1)+(a+1)*cw), (a+1)+(a-1)*cw-beta)
            "highshelf" -> doubleArrayOf(a*((a+1)+(a-1)*cw+beta), -2*a*((a-1)+(a+1)*cw), a*((a+1)+(a-1)*cw-beta), (a+1)-(a-1)*cw+beta, 2*((a-1)-(a+1)*cw), (a+1)-(a-1)*cw-beta)
            else -> error("Unknown Web Audio filter $type")
        }
        b0=c[0]/c[3]; b1=c[1]/c[3]; b2=c[2]/c[3]; a1=c[4]/c[3]; a2=c[5]/c[3]
    }
    /**
     * Transposed direct form II: the output uses the stored z1, then both states advance from this
     * input and output.
     */
    fun sample(input: Double, channel: Int): Double {
        val y = b0 * input + z1[channel]; z1[channel] = b1 * input - a1 * y + z2[channel]; z2[channel] = b2 * input - a2 * y; return y
    }
}
