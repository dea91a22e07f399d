// Stand-in for LiveKit Android 2.29.0: the room events the audio plug-in handles.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track

sealed class RoomEvent {
    class Connected : RoomEvent()
    class Reconnecting : RoomEvent()
    class Reconnected : RoomEvent()
    class Disconnected : RoomEvent()
    class TrackSubscribed(val track: Track, val participant: Participant) : RoomEvent()
    class TrackUnsubscribed(val track: Track, val participant: Participant) : RoomEvent()
}
