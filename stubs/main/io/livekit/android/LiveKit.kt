// Stand-in for LiveKit Android 2.29.0, which no registry here serves and whose WebRTC native code
// can't load on the JVM: just the members the audio plug-in calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.room.Room
import livekit.org.webrtc.audio.JavaAudioDeviceModule

sealed class AudioType {
    class MediaAudioType : AudioType()
}

class AudioOptions(
    val audioOutputType: AudioType,
    val audioHandler: NoAudioHandler,
    val audioDeviceModule: JavaAudioDeviceModule,
    val audioDeviceModuleCustomizer: Any?,
    val disableCommunicationWorkarounds: Boolean,
    val audioProcessorOptions: Any?,
    val listenOnly: Boolean,
)

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class ConnectOptions(val autoSubscribe: Boolean = true)

object LiveKit {
    fun create(context: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room = Room()
}
