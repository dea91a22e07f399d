package dev.ixvalia.seekerbound.audio

import android.media.MediaFormat
import dev.ixvalia.seekerbound.GodotTestHost
import dev.ixvalia.seekerbound.audio.Pcm.assertClose
import dev.ixvalia.seekerbound.audio.Pcm.shorts
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val host = GodotTestHost.start()
    private val audio = GodotTestHost.plugin<SeekerboundAudioPlugin>("SeekerboundAudioV1")
    private val format = MediaFormat.createAudioFormat("audio/raw", 44_100, 1).apply { setLong(MediaFormat.KEY_DURATION, 2_000_000) }
    private val tone = Pcm.tone(88_200)
    private val file = File(host.get().cacheDir, "tone.raw").apply { writeText("tone") }

    private val bytes = Pcm.bytes(tone)

    /** The device: a file with one 44.1 kHz mono track, and a decoder that passes 16-bit PCM through. */
    private fun device(file: File, bytes: ByteArray, bufferBytes: Int) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, bytes)
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(bufferBytes, bufferBytes * 2) { input, output -> output.put(input) })
    }

    init { device(file, bytes, 8192) }

    private fun state(id: Int) = JSONObject(audio.decoder_state(id))

    private fun floats(pcm: ByteArray) = FloatArray(pcm.size / 4).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it) }

    private fun pcm(samples: FloatArray) = ByteBuffer.allocate(samples.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { asFloatBuffer().put(samples) }.array()

    private fun decode(id: Int): ShortArray {
        val out = mutableListOf<Short>()
        GodotTestHost.waitUntil {
            out += shorts(audio.decoder_read_pcm(id, 8192)).toList()
            state(id).getBoolean("ended") && state(id).getInt("queuedFrames") == 0
        }
        return out.toShortArray()
    }

    @Test
    fun decodesAFileTo48kStereo() {
        audio.decoder_start(1, file.path, 0.0, 7)
        GodotTestHost.waitUntil { state(1).getBoolean("ready") }
        audio.decoder_pause(1, false)
        assertClose(Pcm.resampled(tone), decode(1))
        val state = state(1)
        assertEquals(2.0, state.getDouble("duration"), 0.0)
        assertEquals("audio/raw", state.getString("mime"))
        assertEquals(44_100, state.getInt("rate"))
        assertEquals(1, state.getInt("channels"))
        assertEquals(7, state.getInt("generation"))
        assertEquals(Pcm.resampled(tone).size / 2L, state.getLong("frames"))
        audio.decoder_stop(1)
        assertEquals("{}", audio.decoder_state(1))
    }

    @Test
    fun startOffsetSkipsEarlierFrames() {
        // The device's extractor gives every sample time 0: the file is one sample, so the skip is seen.
        val short = File(host.get().cacheDir, "short.raw").apply { writeText("short") }
        device(short, bytes.copyOf(26_460 * 2), 65_536)
        audio.decoder_start(1, short.path, 0.5, 1)
        audio.decoder_pause(1, false)
        assertClose(Pcm.resampled(tone.copyOfRange(22_050, 26_460)), decode(1))
    }

    @Test
    fun pausedDecoderQueuesNothingMore() {
        audio.decoder_start(1, file.path, 0.0, 1)
        audio.decoder_pause(1, false)
        GodotTestHost.waitUntil { state(1).getInt("queuedFrames") > 18_000 }
        host.pause()
        Thread.sleep(50)
        val frames = state(1).getLong("frames")
        assertEquals(8192, audio.decoder_read_pcm(1, 8192).size / 4)
        Thread.sleep(200)
        assertEquals(frames, state(1).getLong("frames"))
        audio.decoder_pause(1, false)
        GodotTestHost.waitUntil { state(1).getLong("frames") > frames }
    }

    @Test
    fun missingFilesAndUnknownIds() {
        audio.decoder_start(2, File(host.get().cacheDir, "missing.raw").path, 0.0, 1)
        GodotTestHost.waitUntil { state(2).getString("error").isNotEmpty() }
        assertEquals("Compressed audio file missing", state(2).getString("error"))
        assertEquals("{}", audio.decoder_state(3))
        assertEquals(0, audio.decoder_read_pcm(3, 100).size)
    }

    @Test
    fun deckTrimEchoAndReset() {
        val sine = FloatArray(96_000) { sin(2 * PI * 1_000 * (it / 2) / 48_000).toFloat() * 0.5f }
        audio.deck_set_controls(1, """{"trim": -6}""")
        val trimmed = floats(audio.deck_process_pcm(1, pcm(sine))).takeLast(9_600)
        assertEquals(0.5, sqrt(trimmed.sumOf { it.toDouble() * it } / sine.takeLast(9_600).sumOf { it.toDouble() * it }), 0.03)

        audio.deck_set_controls(2, """{"echo": 1, "delay": 0.1}""")
        audio.deck_process_pcm(2, ByteArray(48_000 * 8))
        val impulse = floats(audio.deck_process_pcm(2, pcm(FloatArray(20_000).also { it[0] = 1f; it[1] = 1f })))
        val echo = (100 until 10_000).maxBy { abs(impulse[it * 2]) }
        assertEquals(4_800.0, echo.toDouble(), 3.0)

        val fresh = audio.deck_process_pcm(3, pcm(sine))
        audio.deck_reset(1)
        assertArrayEquals(fresh, audio.deck_process_pcm(1, pcm(sine)))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun capabilitiesAndDensity() {
        for ((name, encoder) in listOf("raw.decoder" to false, "opus.encoder" to true)) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat(if (encoder) "audio/opus" else "audio/raw", 48_000, 2)).setIsEncoder(encoder).build()).build())
        }
        val decoders = JSONObject(audio.capabilities()).getJSONArray("decoders")
        assertEquals(1, decoders.length())
        assertEquals("raw.decoder", decoders.getJSONObject(0).getString("name"))
        assertEquals("audio/raw", decoders.getJSONObject(0).getString("mime"))
        assertEquals(2.0, audio.getUiDensity(), 0.0)
    }

    @Test
    fun destroyStopsDecodersAndDropsDecks() {
        audio.decoder_start(1, file.path, 0.0, 1)
        audio.deck_set_controls(1, """{"trim": -12}""")
        host.pause().stop().destroy()
        assertEquals("{}", audio.decoder_state(1))
        val silence = pcm(FloatArray(256) { 0.25f })
        assertArrayEquals(audio.deck_process_pcm(2, silence), audio.deck_process_pcm(1, silence))
    }
}
