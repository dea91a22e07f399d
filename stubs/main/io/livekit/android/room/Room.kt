// Stand-in for LiveKit Android 2.29.0's Room, which no registry here serves: just the members the
// audio plug-in calls. Behind it stands InProcessSfu, a plain SFU in this process.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.RemoteAudioTrack
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.yield

class Room internal constructor() {
    class Events {
        internal val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
        val events: SharedFlow<RoomEvent> get() = flow
    }

    val events = Events()
    @Volatile private var sfu: InProcessSfu? = null
    private var autoSubscribe = true
    private val tracks = ConcurrentHashMap<String, RemoteAudioTrack>()

    /**
     * Throws when nothing serves the URL or the SFU refuses the token. Like a network connect, it
     * suspends until the SFU answers, so the room's events come only after the caller resumes.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions) {
        val server = InProcessSfu.at(url) ?: throw IOException("No SFU serves $url")
        if (!server.admits(token)) throw SecurityException("The SFU refused the token")
        autoSubscribe = options.autoSubscribe
        sfu = server
        events.flow.emit(RoomEvent.Connected())
        server.join(this)
    }

    fun disconnect() {
        val server = sfu ?: return
        sfu = null
        server.leave(this)
        tracks.clear()
        events.flow.tryEmit(RoomEvent.Disconnected())
    }

    fun release() = disconnect()

    internal fun subscribe(identity: String) {
        if (!autoSubscribe) return
        val track = RemoteAudioTrack().also { tracks[identity] = it }
        events.flow.tryEmit(RoomEvent.TrackSubscribed(track, Participant(Participant.Identity(identity))))
    }

    internal fun unsubscribe(identity: String) {
        val track = tracks.remove(identity) ?: return
        events.flow.tryEmit(RoomEvent.TrackUnsubscribed(track, Participant(Participant.Identity(identity))))
    }

    internal fun deliver(identity: String, pcm: ByteArray, sampleRate: Int, channels: Int, timestampMs: Long) {
        tracks[identity]?.deliver(pcm, sampleRate, channels, timestampMs)
    }
}

/**
 * A plain in-process SFU at a URL that admits one token. Stations publish 16-bit PCM under a
 * participant identity; each room that joins gets a remote audio track for each station, and each
 * chunk a station sends reaches those tracks on the SFU's own thread.
 */
class InProcessSfu(val url: String, private val token: String) : AutoCloseable {
    private val rooms = CopyOnWriteArrayList<Room>()
    private val stations = CopyOnWriteArrayList<String>()
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "in-process-sfu").apply { isDaemon = true } }

    init { servers[url] = this }

    /** Answers on the SFU's thread; the caller yields once more, as the answer may beat its suspension. */
    internal suspend fun admits(candidate: String) = suspendCancellableCoroutine { answer ->
        thread.execute { answer.resume(candidate == token) }
    }.also { yield() }
    internal fun join(room: Room) = thread.execute { rooms.add(room); stations.forEach(room::subscribe) }
    internal fun leave(room: Room) { rooms.remove(room) }

    fun publish(identity: String) = thread.execute {
        if (stations.addIfAbsent(identity)) rooms.forEach { it.subscribe(identity) }
    }

    fun send(identity: String, pcm: ByteArray, sampleRate: Int, channels: Int) = thread.execute {
        if (identity in stations) rooms.forEach { it.deliver(identity, pcm, sampleRate, channels, System.currentTimeMillis()) }
    }

    fun unpublish(identity: String) = thread.execute {
        if (stations.remove(identity)) rooms.forEach { it.unsubscribe(identity) }
    }

    override fun close() {
        servers.remove(url, this)
        thread.shutdown()
    }

    companion object {
        private val servers = ConcurrentHashMap<String, InProcessSfu>()
        internal fun at(url: String) = servers[url]
    }
}
