// Stand-in for LiveKit Android 2.29.0: a remote participant, known by its identity.
package io.livekit.android.room.participant

class Participant(val identity: Identity?) {
    data class Identity(val value: String)
}
