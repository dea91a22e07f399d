// Stand-in for LiveKit Android 2.29.0: a remote audio track hands each chunk of PCM to its sinks.
package io.livekit.android.room.track

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.AudioTrackSink

open class Track

class RemoteAudioTrack : Track() {
    private val sinks = CopyOnWriteArrayList<AudioTrackSink>()

    fun addSink(sink: AudioTrackSink) { sinks.add(sink) }
    fun removeSink(sink: AudioTrackSink) { sinks.remove(sink) }

    internal fun deliver(pcm: ByteArray, sampleRate: Int, channels: Int, timestampMs: Long) {
        val frames = pcm.size / (2 * channels)
        sinks.forEach { it.onData(ByteBuffer.wrap(pcm).asReadOnlyBuffer(), 16, sampleRate, channels, frames, timestampMs) }
    }
}
