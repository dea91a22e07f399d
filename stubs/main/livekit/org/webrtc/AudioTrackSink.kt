// Stand-in for LiveKit Android 2.29.0's WebRTC: the callback that receives a track's PCM.
package livekit.org.webrtc

import java.nio.ByteBuffer

fun interface AudioTrackSink {
    fun onData(audioData: ByteBuffer?, bitsPerSample: Int, sampleRate: Int, numberOfChannels: Int, numberOfFrames: Int, absoluteCaptureTimestampMs: Long)
}
