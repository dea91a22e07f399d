// Stand-in for LiveKit Android 2.29.0's WebRTC audio device module, which stands for the device's
// audio: it plays nothing, so muting and releasing it change nothing.
package livekit.org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    fun setSpeakerMute(mute: Boolean) {}
    fun release() {}

    class Builder(context: Context) {
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        fun builder(context: Context) = Builder(context)
    }
}
