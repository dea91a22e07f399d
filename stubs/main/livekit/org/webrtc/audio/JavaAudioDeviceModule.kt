// Stand-in for LiveKit Android 2.29.0's WebRTC audio device module, which stands for the device's
// audio: it keeps the speaker's mute setting and plays nothing.
package livekit.org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    @Volatile private var speakerMuted = false
    @Volatile private var released = false

    fun setSpeakerMute(mute: Boolean) { speakerMuted = mute }
    fun release() { released = true }

    class Builder(private val context: Context) {
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        fun builder(context: Context) = Builder(context)
    }
}
