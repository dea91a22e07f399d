/*
 * Connects Godot to Android audio through three parts. There are file decoders and deck DSP
 * instances, each keyed by an integer id, and a listen-only LiveKit room session. That session
 * copies the station's remote audio into a shared PCM pipe, which Godot polls with sfu_read_pcm.
 * Each connect attempt owns a LiveSession and captures a generation number. Every event, sink
 * callback and connect result checks both against the current session field and liveGeneration, so
 * late work from a replaced attempt is dropped. State is reported to Godot as JSON strings, and
 * the activity pause and destroy callbacks tear down the live session.
 */
package dev.ixvalia.seekerbound.audio

import android.media.MediaCodecList
import android.os.SystemClock

import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.audio.JavaAudioDeviceModule

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject

class SeekerboundAudioPlugin(godot: Godot) : GodotPlugin(godot) {
	/**
	 * Session swaps and dispose run on the main dispatcher, so they do not interleave.
	 * SupervisorJob keeps one failing child from cancelling the whole scope.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
	private val files = ConcurrentHashMap<Int, FileDecoder>()
	private val deckDsp = ConcurrentHashMap<Int, DeckDsp>()
	private val live = PcmPipe(14400)
	@Volatile private var session: LiveSession? = null
	@Volatile private var room: Room? = null
	/**
	 * Set to the caller's value by sfu_connect and incremented by disconnect and destroy. Any
	 * async work whose captured generation differs from this is ignored.
	 */
	@Volatile private var liveGeneration = 0
	@Volatile private var connected = false
	@Volatile private var suspended = false
	@Volatile private var epoch = ""
	@Volatile private var identity = ""
	@Volatile private var liveError = ""
	@Volatile private var lastMedia = 0L
	@Volatile private var mediaPackets = 0L
	@Volatile private var mediaFrames = 0L
	@Volatile private var mediaRate = 0
	@Volatile private var mediaChannels = 0

	/**
	 * Holds everything one connect attempt owns so that dispose can release it. Callbacks compare
	 * this object by identity, not just by generation, to tell whether they still belong to the
	 * live session.
	 */
	private class LiveSession(val generation: Int, val epoch: String) {
		var job: Job? = null
		var room: Room? = null
		var device: JavaAudioDeviceModule? = null
		var track: RemoteAudioTrack? = null
		var sink: AudioTrackSink? = null
	}

	override fun getPluginName() = "SeekerboundAudioV1"

	@UsedByGodot
	fun getUiDensity(): Double {
		return activity?.resources?.displayMetrics?.density?.toDouble() ?: 1.0
	}

	@UsedByGodot
	fun capabilities(): String {
		val decoders = JSONArray()
		val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
		list.codecInfos.filter { !it.isEncoder }.forEach { info ->
			for (type in info.supportedTypes) {
				if (type.startsWith("audio/")) decoders.put(JSONObject().put("mime", type).put("name", info.name))
			}
		}
		return JSONObject().put("schema", "seekerbound.audio-capability.v1")
			.put("plugin", pluginName).put("livekit", "2.29.0")
			.put("pcmRate", 48000).put("pcmChannels", 2).put("listenOnly", true)
			.put("decoders", decoders).toString()
	}

	@UsedByGodot
	fun decoder_start(id: Int, path: String, seconds: Double, generation: Int) {
		// The previous decoder under this id is stopped before it is replaced, so one id never has
		// two running decoders.
		files.remove(id)?.stop()
		files[id] = FileDecoder(path, seconds, generation)
	}

	@UsedByGodot fun decoder_pause(id: Int, paused: Boolean) { files[id]?.paused = paused }
	@UsedByGodot fun decoder_stop(id: Int) { files.remove(id)?.stop() }
	/**
	 * An unknown id yields an empty array rather than null.
	 */
	@UsedByGodot fun decoder_read_pcm(id: Int, maximumFrames: Int): ByteArray = files[id]?.pipe?.read(maximumFrames) ?: ByteArray(0)

	@UsedByGodot
	fun decoder_state(id: Int): String {
		// An unknown id returns an empty object, so the caller can always parse the result.
		val d = files[id] ?: return "{}"
		return JSONObject().put("ready", d.ready).put("error", d.error).put("ended", d.ended)
			.put("generation", d.generation).put("duration", d.duration)
			.put("position", d.decodedSeconds).put("mime", d.mime)
			.put("rate", d.outputRate).put("channels", d.outputChannels)
			.put("frames", d.pipe.totalFrames).put("queuedFrames", d.pipe.queuedFrames).toString()
	}

	@UsedByGodot
	fun deck_set_controls(id: Int, controls: String) {
		val o = JSONObject(controls)
		// The DSP is created on first use. Missing keys default to 0.0, except delay, which
		// defaults to 0.35.
		val dsp = deckDsp.getOrPut(id) { DeckDsp() }
		dsp.target = DeckDsp.Controls(
			o.optDouble("low", 0.0), o.optDouble("mid", 0.0), o.optDouble("high", 0.0),
			o.optDouble("filter", 0.0), o.optDouble("echo", 0.0),
			o.optDouble("delay", 0.35), o.optDouble("trim", 0.0)
		)
	}

	@UsedByGodot
	fun deck_process_pcm(id: Int, pcm: ByteArray): ByteArray = deckDsp.getOrPut(id) { DeckDsp() }.process(pcm)

	@UsedByGodot fun deck_reset(id: Int) { deckDsp.remove(id) }

	@UsedByGodot
	fun sfu_connect(url: String, token: String, stationEpoch: String, generation: Int) {
		// Set synchronously, before the coroutine runs, so that a newer call wins. For example,
		// after connect(5) and then connect(6), the first coroutine sees 6 at the check below and
		// returns once the old session is disposed.
		liveGeneration = generation
		epoch = stationEpoch
		connected = false
		lastMedia = 0L
		liveError = ""
		live.clear()
		mediaPackets = 0L
		mediaFrames = 0L
		scope.launch {
			val old = session
			session = null
			dispose(old)
			// Also aborts if the activity was paused in the meantime.
			if (liveGeneration != generation || suspended) return@launch
			val current = LiveSession(generation, stationEpoch)
			session = current
			current.job = launch {
				try {
					val context = requireNotNull(activity).applicationContext
					val device = JavaAudioDeviceModule.builder(context).createAudioDeviceModule()
					// The device output is muted, so remote audio reaches Godot only through the
					// sink below.
					device.setSpeakerMute(true)
					current.device = device
					val livekit = LiveKit.create(context, overrides = LiveKitOverrides(
						audioOptions = AudioOptions(
							AudioType.MediaAudioType(),
							NoAudioHandler(),
							device,
							null,
							false,
							null,
							true
						)
					))
					current.room = livekit
					room = livekit
					// Events are collected in a child coroutine so that connect can run at the
					// same time. Cancelling current.job stops this collector as well.
					launch {
						livekit.events.events.collect { event ->
							// Events from a replaced or stale session are ignored
							if (session !== current || liveGeneration != generation) return@collect
							when (event) {
								is RoomEvent.Connected, is RoomEvent.Reconnected -> connected = true
								is RoomEvent.Reconnecting -> {
									connected = false
									lastMedia = 0L
									live.clear()
								}
								is RoomEvent.TrackSubscribed -> {
									// Only audio from the "station-publisher" participant is
									// taken. Any earlier track of this session is detached first,
									// so a single sink feeds the pipe.
									if (event.participant.identity?.value == "station-publisher" &&
											event.track is RemoteAudioTrack) {
										clearTrack(current)
										val converter = PcmResampler()
										val track = event.track as RemoteAudioTrack
										// Every buffer is rechecked against the session,
										// generation, track, connection and suspension, because
										// the sink can still be called after any of these change.
										val sink = AudioTrackSink { data, bitsPerSample, sampleRate, channels, frames, _ ->
											if (data == null || session !== current ||
													liveGeneration != generation ||
													current.track !== track || !connected ||
													suspended) return@AudioTrackSink
											try {
												require(bitsPerSample == 16) { "Unsupported WebRTC PCM width $bitsPerSample" }
												// duplicate gives an independent position, so
												// reading here leaves the WebRTC buffer's own
												// position unchanged.
												val source = data.duplicate()
												// The byte count is frames times channels times 2
												// bytes for 16-bit audio, capped by what the buffer
												// holds. For example, 480 stereo frames give 1920
												// bytes.
												val bytes = ByteArray(minOf(source.remaining(), frames * channels * bitsPerSample / 8))
												source.get(bytes)
												val normalized = converter.convert(bytes, channels, sampleRate)
												// Checked again after conversion, since the session
												// may have been replaced while the buffer was being
												// converted.
												if (session === current && liveGeneration == generation) {
													live.offer(normalized, true)
													lastMedia = SystemClock.elapsedRealtime()
													mediaPackets++
													mediaFrames += frames
													mediaRate = sampleRate
													mediaChannels = channels
												}
											} catch (error: Throwable) {
												// Errors from a stale session are dropped, so they
												// cannot overwrite the current session's status.
												if (session === current) {
													liveError = error.message ?: "Live PCM handoff failed"
												}
											}
										}
										// The track is stored before addSink, so the sink's track
										// identity check passes from its first callback.
										current.track = track
										current.sink = sink
										identity = "station-publisher"
										track.addSink(sink)
									}
								}
								is RoomEvent.TrackUnsubscribed -> if (event.track === current.track) clearTrack(current)
								is RoomEvent.Disconnected -> {
									connected = false
									clearTrack(current)
									liveError = "Live station disconnected"
								}
								else -> {}
							}
						}
					}
					livekit.connect(url, token, ConnectOptions(autoSubscribe = true))
					// Marks the session connected once connect returns, unless it was superseded
					// while connecting.
					if (session === current && liveGeneration == generation) connected = true
				} catch (error: CancellationException) {
					// A cancelled session ends quietly without reporting an error
				} catch (error: Throwable) {
					if (session === current && generation == liveGeneration) {
						liveError = error.message ?: "Live stream connect failed"
						connected = false
					}
				}
			}
		}
	}

	/**
	 * Always detaches the sink. Shared state is reset only if this session is still current, so
	 * clearing a stale session does not empty the pipe of the newer one.
	 */
	private fun clearTrack(current: LiveSession) {
		current.sink?.let { current.track?.removeSink(it) }
		current.track = null
		current.sink = null
		if (session === current) {
			identity = ""
			lastMedia = 0L
			live.clear()
		}
	}

	/**
	 * The job is cancelled first, so no event can attach a new track during teardown. The device
	 * is released in finally, so it is freed even if the room's disconnect or release throws.
	 */
	private fun dispose(current: LiveSession?) {
		if (current == null) return
		current.job?.cancel()
		clearTrack(current)
		try {
			current.room?.disconnect()
			current.room?.release()
		} finally {
			current.device?.release()
		}
		current.room = null
		current.device = null
	}

	@UsedByGodot
	fun sfu_disconnect() {
		// Incremented before the coroutine is launched, so every in-flight callback and pending
		// connect is invalidated at once.
		liveGeneration++
		connected = false
		identity = ""
		lastMedia = 0L
		epoch = ""
		live.clear()
		scope.launch {
			val old = session
			session = null
			room = null
			dispose(old)
		}
	}

	@UsedByGodot fun sfu_read_pcm(maximumFrames: Int): ByteArray = live.read(maximumFrames)

	@UsedByGodot
	fun sfu_state(): String = JSONObject()
		.put("connected", connected).put("epoch", epoch).put("generation", liveGeneration)
		.put("identity", identity).put("error", liveError)
		.put("lastMediaAgeMs", if (lastMedia == 0L) -1L else SystemClock.elapsedRealtime() - lastMedia)
		.put("packets", mediaPackets).put("frames", mediaFrames)
		.put("rate", mediaRate).put("channels", mediaChannels)
		.put("queuedFrames", live.queuedFrames).put("droppedFrames", live.droppedFrames)
		.put("speakerOutputMuted", true).put("captureEnabled", false)
		.put("suspended", suspended).toString()

	/**
	 * Pausing also disconnects the live session. Resuming only clears the suspended flag, so Godot
	 * must call sfu_connect again to resume live audio.
	 */
	override fun onMainPause() {
		suspended = true
		files.values.forEach { it.paused = true }
		sfu_disconnect()
	}
	override fun onMainResume() { suspended = false }
	override fun onMainDestroy() {
		files.values.forEach { it.stop() }
		files.clear(); deckDsp.clear()
		// Teardown runs directly instead of through the scope, because the scope is cancelled
		// right after.
		liveGeneration++
		val old = session
		session = null
		room = null
		dispose(old)
		scope.cancel()
	}
}
