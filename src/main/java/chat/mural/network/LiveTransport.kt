/*
 * Runs one WebRTC voice talk at a time. connect builds an Attempt that owns the audio module,
 * factory, peer, microphone source and data channel, then exchanges SDP through the provider and
 * waits for ICE gathering and the server's session.updated. WebRTC, audio and device callbacks
 * post to the main-thread handler, where receive and fail run. Each step checks that its attempt
 * is still activeAttempt, and generation counts connects and closes, so work from a replaced
 * attempt does nothing. cleanupIfCurrent alone releases an attempt and restores normal audio.
 */
package chat.mural.network

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import chat.mural.R
import chat.mural.core.Speaker
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.webrtc.AudioSource
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The live talk over WebRTC: the microphone goes out as an audio track, the partner's voice comes
 * back as one, and the Realtime events travel on the "oai-events" data channel. One attempt runs at
 * a time; callbacks arrive on the main thread.
 */
class LiveTransport(context: Context) {
    internal val applicationContext: Context = context.applicationContext
    var onFailure: ((String) -> Unit)? = null
    /**
     * Microphone level, then playback level, each a root mean square in 0..1.
     */
    var onLevels: ((Double, Double) -> Unit)? = null
    /**
     * Assistant captions arrive as the text so far with final false, then once with final true.
     * User captions arrive only as final.
     */
    var onCaption: ((itemID: String, speaker: Speaker, text: String, final: Boolean) -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    /**
     * Outlives attempts: open applies it to each new attempt, and setMuted applies it to the
     * current one.
     */
    var mutedState: Boolean = false
        private set

    /** Grows with each connect and close, so a failure posted for an older attempt stays silent. */
    internal val generation = AtomicLong()
    /**
     * Volatile because it is read and replaced from the connect coroutine and from handlers posted
     * to the main thread.
     */
    @Volatile
    internal var activeAttempt: Attempt? = null
        private set
    /**
     * WebRTC, audio-record and device callbacks post their work here before touching an attempt or
     * the public callbacks.
     */
    private val main = Handler(Looper.getMainLooper())
    private val ringback = ConnectionRingback(applicationContext)
    /**
     * Looked up from the context on each use rather than held.
     */
    private val audio: AudioManager get() = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** One connection try with everything it holds; released by [cleanupIfCurrent]. */
    internal class Attempt(val instructions: String, val history: JsonArray, val locale: String) {
        /**
         * Completed when ICE gathering finishes. fail completes it exceptionally and cleanup
         * cancels it, and either one wakes connect.
         */
        val iceComplete = CompletableDeferred<Unit>()
        /**
         * Completed by the server's session.updated; connect treats that as the start of the talk.
         */
        val started = CompletableDeferred<Unit>()
        /**
         * send drops events while this is false.
         */
        val channelOpen = AtomicBoolean(false)
        val closing = AtomicBoolean(false)
        var audioDeviceModule: JavaAudioDeviceModule? = null
        var factory: PeerConnectionFactory? = null
        var peer: PeerConnection? = null
        var audioSource: AudioSource? = null
        var channel: DataChannel? = null
        /**
         * Guards flushOpening, so the opening events go out once per attempt.
         */
        var opened = false
        @Volatile
        var playbackLevel = 0.0
        /**
         * Holds the assistant's transcript per item id, built from deltas until the matching done
         * event.
         */
        val transcripts = HashMap<String, String>()
        /**
         * Kept so that cleanup can unregister it from AudioManager.
         */
        var devices: AudioDeviceCallback? = null
    }

    /**
     * Offer → provider.createLiveSession → answer → ICE → data channel → session.update with the
     * instructions, the history items and the locale. Throws on failure; returns the connection
     * (its lease for hosted talks).
     */
    suspend fun connect(
        provider: LiveSessionProvider,
        instructions: String,
        history: JsonArray,
        locale: String,
    ): LiveSessionConnection {
        // Ends any previous attempt first and bumps generation, so that attempt's pending failure
        // reports stay silent.
        close()
        val attempt = Attempt(instructions, history, locale)
        // Set before any WebRTC object exists, so this attempt's callbacks pass isCurrent from the
        // start.
        activeAttempt = attempt
        ringback.start()
        try {
            // open creates the data channel before the offer is made, so the channel is part of
            // the negotiated session.
            open(attempt)
            setOffer(attempt, offer(attempt))
            // Each wait has its own limit. On expiry, timeout fails the attempt and throws; it
            // returns Nothing, so the elvis never yields a value.
            withTimeoutOrNull(CONNECT_TIMEOUT_MS) { awaitIce(attempt) } ?: timeout(attempt)
            // The SDP is read back from the peer after gathering, so it carries the gathered
            // candidates rather than just the offer made before gathering.
            val offer = attempt.peer?.localDescription?.description ?: throw IOException("No local description")
            // No duration is passed here.
            val connection = provider.createLiveSession(LiveSessionRequest(offer, locale))
            setAnswer(attempt, connection.sdp)
            // Waits for started, which only the server's session.updated completes.
            withTimeoutOrNull(CONNECT_TIMEOUT_MS) { awaitStarted(attempt) } ?: timeout(attempt)
            ringback.stop()
            onConnected?.invoke()
            return connection
        } catch (error: Throwable) {
            cleanupAttempt(attempt)
            throw error
        }
    }

    /**
     * The state is kept even with no attempt, for the next connect.
     */
    fun setMuted(muted: Boolean) {
        mutedState = muted
        activeAttempt?.let { applyMicrophoneMute(it) }
    }

    /** A typed user message, and a request for the partner's response. */
    fun sendText(text: String) {
        // Dropped when no attempt exists; send also drops it until the data channel is open.
        val attempt = activeAttempt ?: return
        send(attempt, buildJsonObject {
            put("type", "conversation.item.create")
            putJsonObject("item") {
                put("type", "message")
                put("role", "user")
                putJsonArray("content") {
                    addJsonObject {
                        put("type", "input_text")
                        put("text", text)
                    }
                }
            }
        })
        // Without response.create, the message would only join the conversation and no reply would
        // be produced.
        send(attempt, buildJsonObject { put("type", "response.create") })
    }

    /** Ends the attempt, releases audio, stops ringback. */
    fun close() {
        // The generation moves first, so a failure already posted for this attempt finds it
        // changed and stays silent.
        generation.incrementAndGet()
        activeAttempt?.let { cleanupIfCurrent(it) }
        // Stops ringback even when no attempt was active.
        ringback.stop()
    }

    internal fun isCurrent(attempt: Attempt): Boolean = activeAttempt === attempt

    internal fun cleanupIfCurrent(attempt: Attempt) {
        // A repeat call, or a call for a replaced attempt, does nothing, because activeAttempt is
        // cleared first.
        if (!isCurrent(attempt)) return
        activeAttempt = null
        attempt.closing.set(true)
        ringback.stop()
        // This wakes a connect still waiting on ICE or the session start. If fail already
        // completed the deferreds, the cancel has no effect and waiters see fail's error.
        attempt.iceComplete.cancel()
        attempt.started.cancel()
        attempt.devices?.let { audio.unregisterAudioDeviceCallback(it) }
        // The observer goes first, so closing the channel sends no state or message callbacks for
        // a released attempt.
        attempt.channel?.let {
            it.unregisterObserver()
            it.close()
            it.dispose()
        }
        // Released in reverse order of creation: the peer and the source before the factory that
        // made them, and the factory before the audio module it uses.
        attempt.peer?.dispose()
        attempt.audioSource?.dispose()
        attempt.factory?.dispose()
        attempt.audioDeviceModule?.release()
        // Undoes the routing: the communication device on S and later, speakerphone before that.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice() else audio.setSpeakerphoneOn(false)
        audio.mode = AudioManager.MODE_NORMAL
        emitLevels(null, 0.0, 0.0)
    }

    internal suspend fun createOffer(attempt: Attempt): SessionDescription =
        suspendCancellableCoroutine { continuation ->
            attempt.peer!!.createOffer(object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) = continuation.resume(description)
                override fun onCreateFailure(error: String?) = continuation.resumeWithException(IOException(error))
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }, MediaConstraints())
        }

    /** Applies [description] as the local ([local] true) or the remote description. */
    internal suspend fun setDescription(attempt: Attempt, local: Boolean, description: SessionDescription) =
        suspendCancellableCoroutine { continuation ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) {}
                override fun onCreateFailure(error: String?) {}
                override fun onSetSuccess() = continuation.resume(Unit)
                override fun onSetFailure(error: String?) = continuation.resumeWithException(IOException(error))
            }
            // Only the set callbacks resume; a failed set surfaces as an IOException carrying
            // WebRTC's message.
            if (local) attempt.peer!!.setLocalDescription(observer, description)
            else attempt.peer!!.setRemoteDescription(observer, description)
        }

    /** Once the channel is open: the session's instructions and transcription, the history, and a first response. */
    internal fun flushOpening(attempt: Attempt) {
        if (attempt.opened) return
        attempt.opened = true
        send(attempt, buildJsonObject {
            put("type", "session.update")
            putJsonObject("session") {
                put("type", "realtime")
                put("instructions", attempt.instructions)
                putJsonObject("audio") {
                    putJsonObject("input") {
                        putJsonObject("transcription") {
                            put("model", TRANSCRIPTION_MODEL)
                            // The language is the locale's first subtag, so "es-MX" gives "es". A
                            // locale without '-' is sent whole.
                            put("language", attempt.locale.substringBefore('-'))
                        }
                    }
                }
            }
        })
        // Each history item goes as its own conversation.item.create, in array order, before the
        // first response.
        attempt.history.forEach { item ->
            send(attempt, buildJsonObject {
                put("type", "conversation.item.create")
                put("item", item)
            })
        }
        // Asks the partner to speak first, once the history is in place.
        send(attempt, buildJsonObject { put("type", "response.create") })
    }

    /** Ends a current attempt with [message]; the user hears of it unless a newer connect or close came first. */
    internal fun fail(attempt: Attempt, message: String) {
        // A stale attempt is ignored, so a late ICE or microphone error can't end a newer talk.
        if (!isCurrent(attempt)) return
        val failure = IOException(message)
        // Completing the deferreds with this failure before cleanup makes connect's waits throw
        // this message rather than a plain cancellation.
        attempt.iceComplete.completeExceptionally(failure)
        attempt.started.completeExceptionally(failure)
        cleanupIfCurrent(attempt)
        // Read after cleanup. Because the report is posted, a connect or close in between can move
        // generation past it.
        val failureGeneration = generation.get()
        main.post { notifyFailure(failureGeneration, message) }
    }

    internal fun audioFailure(attempt: Attempt) =
        fail(attempt, applicationContext.getString(R.string.error_transport_audio_interrupted))

    /** Talks go through the communication route: a headset when one is there, else the speaker. */
    internal fun routeCommunicationAudio(attempt: Attempt) {
        val audio = audio
        // Communication mode is set first, so the device choice applies to the call route.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Devices are matched by id across the two lists, and a null choice leaves the route
            // unchanged.
            selectCommunicationDevice(
                audio.communicationDevice,
                audio.availableCommunicationDevices,
                { left, right -> left.id == right.id },
            ) { it.type }?.let { audio.setCommunicationDevice(it) }
        } else {
            // Older versions can only switch speakerphone, decided from the output types and
            // whether Bluetooth SCO is on.
            val types = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
            @Suppress("DEPRECATION")
            audio.setSpeakerphoneOn(shouldUseLegacySpeakerphone(types, audio.isBluetoothScoOn))
        }
    }

    private fun open(attempt: Attempt) {
        // Initialization runs on every attempt, before any factory is built.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions(),
        )
        val module = JavaAudioDeviceModule.builder(applicationContext)
            .setSamplesReadyCallback { samples ->
                val microphone = level(samples.data)
                // Sample callbacks come from audio threads. The microphone level is computed there
                // and posted together with the latest playback level.
                main.post { emitLevels(attempt, microphone, attempt.playbackLevel) }
            }
            .setPlaybackSamplesReadyCallback { samples -> attempt.playbackLevel = level(samples.data) }
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                // All three record errors end the attempt through microphoneFailure, which moves
                // the failure to the main thread.
                override fun onWebRtcAudioRecordInitError(message: String?) = microphoneFailure(attempt)
                override fun onWebRtcAudioRecordStartError(
                    code: JavaAudioDeviceModule.AudioRecordStartErrorCode?,
                    message: String?,
                ) = microphoneFailure(attempt)
                override fun onWebRtcAudioRecordError(message: String?) = microphoneFailure(attempt)
            })
            .createAudioDeviceModule()
        attempt.audioDeviceModule = module
        val factory = PeerConnectionFactory.builder().setAudioDeviceModule(module).createPeerConnectionFactory()
        attempt.factory = factory
        // No ICE servers are configured, so gathering yields only the device's own candidates.
        val peer = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), peerObserver(attempt))
            ?: throw IOException("No peer connection")
        attempt.peer = peer
        val source = factory.createAudioSource(MediaConstraints())
        attempt.audioSource = source
        peer.addTrack(factory.createAudioTrack("microphone", source))
        // The events go over this channel; send checks channelOpen before using it.
        attempt.channel = peer.createDataChannel("oai-events", DataChannel.Init()).also {
            it.registerObserver(channelObserver(attempt))
        }
        // Applies the mute state carried over from before this attempt.
        applyMicrophoneMute(attempt)
        // Device changes arrive on the main handler and re-run routing for this attempt until
        // cleanup unregisters the callback.
        attempt.devices = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>?) = rerouteAudio(attempt)
            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>?) = rerouteAudio(attempt)
        }.also { audio.registerAudioDeviceCallback(it, main) }
        // Routes once now, for the devices already present.
        rerouteAudio(attempt)
    }

    /**
     * Fails the attempt and still throws, so connect ends even when fail did nothing for a
     * replaced attempt.
     */
    private fun timeout(attempt: Attempt): Nothing {
        val message = applicationContext.getString(R.string.error_transport_timeout)
        fail(attempt, message)
        throw IOException(message)
    }

    private fun microphoneFailure(attempt: Attempt) {
        main.post { fail(attempt, applicationContext.getString(R.string.error_transport_microphone)) }
    }

    private fun peerObserver(attempt: Attempt) = object : PeerConnection.Observer {
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
            // Repeat completions are ignored, because a CompletableDeferred completes only once.
            if (state == PeerConnection.IceGatheringState.COMPLETE) attempt.iceComplete.complete(Unit)
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
            // Only FAILED ends the talk; DISCONNECTED and the other states are left alone.
            if (state == PeerConnection.IceConnectionState.FAILED) {
                main.post { fail(attempt, applicationContext.getString(R.string.error_transport_network_lost)) }
            }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceCandidate(candidate: IceCandidate?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
    }

    private fun channelObserver(attempt: Attempt) = object : DataChannel.Observer {
        override fun onBufferedAmountChange(previousAmount: Long) {}
        override fun onStateChange() {
            // State changes are handled on the main thread by onChannelStateChange.
            main.post { onChannelStateChange(attempt) }
        }

        override fun onMessage(buffer: DataChannel.Buffer) {
            // The bytes are copied out inside the callback, because the buffer belongs to WebRTC
            // only while the callback runs.
            val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
            main.post { receive(attempt, bytes.decodeToString()) }
        }
    }

    /** The Realtime server events the talk shows: session start, and both sides' transcripts. */
    private fun receive(attempt: Attempt, message: String) {
        // Messages for a replaced attempt are dropped.
        if (!isCurrent(attempt)) return
        // A message that isn't JSON, or that has no type, fails the whole attempt, even in the
        // middle of a talk.
        val event = runCatching { Json.parseToJsonElement(message).jsonObject }.getOrNull()
        val type = event?.string("type")
            ?: return fail(attempt, applicationContext.getString(R.string.error_transport_invalid_event))
        val itemID = event.string("item_id").orEmpty()
        // Each transcript event is matched under both listed names; any other type is ignored.
        when (type) {
            "session.updated" -> attempt.started.complete(Unit)
            "conversation.item.input_audio_transcription.completed" ->
                onCaption?.invoke(itemID, Speaker.user, event.string("transcript").orEmpty(), true)
            "response.output_audio_transcript.delta", "response.audio_transcript.delta" -> {
                // Deltas accumulate per item: "Hol" then "a" shows "Hol" and then "Hola", each as
                // non-final.
                val text = attempt.transcripts[itemID].orEmpty() + event.string("delta").orEmpty()
                attempt.transcripts[itemID] = text
                onCaption?.invoke(itemID, Speaker.assistant, text, false)
            }
            "response.output_audio_transcript.done", "response.audio_transcript.done" -> {
                // The accumulated text is discarded, and the final caption uses the event's full
                // transcript instead.
                attempt.transcripts.remove(itemID)
                onCaption?.invoke(itemID, Speaker.assistant, event.string("transcript").orEmpty(), true)
            }
            // Before the session started, an error means it won't.
            "error" -> if (!attempt.started.isCompleted) {
                fail(attempt, applicationContext.getString(R.string.error_transport_connection))
            }
        }
    }

    private fun send(attempt: Attempt, event: JsonObject) {
        // Events are silently dropped until channelOpen is set.
        if (!attempt.channelOpen.get()) return
        // Sent as a text frame (binary false) of UTF-8 JSON.
        attempt.channel?.send(DataChannel.Buffer(ByteBuffer.wrap(event.toString().encodeToByteArray()), false))
    }

    private fun JsonObject.string(name: String): String? = get(name)?.jsonPrimitive?.contentOrNull

    /** Root mean square of 16-bit little-endian PCM, 0..1. */
    private fun level(data: ByteArray): Double {
        // A trailing odd byte falls outside the short view. Example: samples 16384 and -16384 are
        // each 0.5, their squares 0.25, the mean 0.25 and the level 0.5; a full-scale -32768 gives
        // 1.0.
        val samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val count = samples.remaining()
        var sum = 0.0
        while (samples.hasRemaining()) {
            val sample = samples.get() / 32768.0
            sum += sample * sample
        }
        // An empty buffer gives 0 instead of dividing by zero.
        return if (count == 0) 0.0 else sqrt(sum / count)
    }

    private companion object {
        /**
         * Applies separately to the ICE wait and to the session-start wait.
         */
        const val CONNECT_TIMEOUT_MS = 30_000L
        const val TRANSCRIPTION_MODEL = "gpt-4o-mini-transcribe"
    }
}
