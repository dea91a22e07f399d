// Stand-in for LiveKit Android 2.29.0: an audio handler that takes no audio focus.
package io.livekit.android.audio

class NoAudioHandler
