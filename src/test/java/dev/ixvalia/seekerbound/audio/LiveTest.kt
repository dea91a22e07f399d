package dev.ixvalia.seekerbound.audio

import android.os.Looper
import dev.ixvalia.seekerbound.GodotTestHost
import io.livekit.android.room.InProcessSfu
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val host = GodotTestHost.start()
    private val audio = GodotTestHost.plugin<SeekerboundAudioPlugin>("SeekerboundAudioV1")
    private val sfu = InProcessSfu("wss://live.station.example", "listener-token")
    private val tone = Pcm.tone(4_410)

    @After
    fun close() = sfu.close()

    /** Lets the SFU's thread and the main looper finish what is under way. */
    private fun settle() = repeat(3) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun state() = JSONObject(audio.sfu_state())

    private fun connect(generation: Int = 1) = audio.sfu_connect(sfu.url, "listener-token", "epoch-1", generation)

    private fun playing(identity: String) {
        sfu.publish(identity)
        GodotTestHost.waitUntil { state().getString("identity") == identity && state().getBoolean("connected") }
    }

    private fun heard(packets: Long) {
        sfu.send("station-publisher", Pcm.bytes(tone), 44_100, 1)
        GodotTestHost.waitUntil { state().getLong("packets") == packets }
    }

    @Test
    fun playsTheStationAt48kStereo() {
        connect()
        playing("station-publisher")
        heard(1)
        val state = state()
        assertEquals(4_410, state.getLong("frames"))
        assertEquals(44_100, state.getInt("rate"))
        assertEquals(1, state.getInt("channels"))
        Pcm.assertClose(Pcm.resampled(tone), Pcm.shorts(audio.sfu_read_pcm(8192)))
        heard(2)
        audio.sfu_disconnect()
        GodotTestHost.waitUntil { !state().getBoolean("connected") }
        assertEquals(0, state().getInt("queuedFrames"))
        assertEquals(0, audio.sfu_read_pcm(8192).size)
    }

    @Test
    fun aStationAlreadyOnAirIsPlayed() {
        sfu.publish("station-publisher")
        connect()
        GodotTestHost.waitUntil { state().getString("identity") == "station-publisher" && state().getBoolean("connected") }
        heard(1)
        Pcm.assertClose(Pcm.resampled(tone), Pcm.shorts(audio.sfu_read_pcm(8192)))
    }

    @Test
    fun unknownUrlsAndOtherParticipantsAreNotPlayed() {
        audio.sfu_connect("wss://nobody.example", "listener-token", "epoch-1", 1)
        GodotTestHost.waitUntil { state().getString("error").isNotEmpty() }
        assertFalse(state().getBoolean("connected"))
        sfu.publish("guest")
        connect(2)
        GodotTestHost.waitUntil { state().getBoolean("connected") }
        settle()
        sfu.send("guest", Pcm.bytes(tone), 44_100, 1)
        settle()
        playing("station-publisher")
        assertEquals(0, state().getLong("packets"))
        heard(1)
    }

    @Test
    fun theStationLeavingAndPausingStopPlay() {
        connect()
        playing("station-publisher")
        heard(1)
        sfu.unpublish("station-publisher")
        GodotTestHost.waitUntil { state().getString("identity").isEmpty() }
        assertEquals(0, state().getInt("queuedFrames"))
        host.pause()
        GodotTestHost.waitUntil { !state().getBoolean("connected") }
        assertTrue(state().getBoolean("suspended"))
        connect(5)
        settle()
        assertFalse(state().getBoolean("connected"))
        host.resume()
        assertFalse(state().getBoolean("suspended"))
        connect(6)
        playing("station-publisher")
    }
}
