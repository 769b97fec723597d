// Stand-in for WebRTC's PeerConnection (io.github.webrtc-sdk:android 125.6422.07), test and start
// time only. The offer is a plain SDP text made here; the answer names the peer's loopback address in
// its ICE candidate line (`a=candidate:1 1 tcp <priority> 127.0.0.1 <port> typ host`), and setting it
// connects the data channel there over TCP. No media flows: the audio module records nothing.
package org.webrtc

import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ExecutorService

class PeerConnection internal constructor(
    private val observer: Observer,
    private val signaling: ExecutorService,
) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer(val uri: String)

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>)

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
    }

    @Volatile
    var localDescription: SessionDescription? = null
        private set
    @Volatile
    var remoteDescription: SessionDescription? = null
        private set
    private val channels = mutableListOf<DataChannel>()
    private val tracks = mutableListOf<MediaStreamTrack>()
    private val sessionID = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE

    fun addTrack(track: MediaStreamTrack): RtpSender {
        tracks += track
        return RtpSender(track)
    }

    /**
     * The init is ignored in this stub, so ordering, negotiation and id have no effect, unlike
     * WebRTC, which applies them to the channel.
     */
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(label, signaling).also { channels += it }

    /** An offer with an audio section per track and an application section for the data channels. */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        val sdp = buildString {
            append("v=0\r\no=- $sessionID 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            tracks.forEachIndexed { index, track ->
                append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:$index\r\na=sendrecv\r\n")
                append("a=msid:- ${track.id()}\r\na=rtpmap:111 opus/48000/2\r\n")
            }
            if (channels.isNotEmpty()) {
                append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:${tracks.size}\r\na=sctp-port:5000\r\n")
            }
        }
        signaling.execute { observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp)) }
    }

    /** Sets the offer, then gathers this side's (single, loopback) candidate. */
    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        signaling.execute {
            localDescription = description
            observer.onSetSuccess()
            this.observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER)
            this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
            // WebRTC reports each gathered candidate through onIceCandidate, but this stub never
            // calls it and only appends one fixed candidate to the local description.
            localDescription = SessionDescription(
                description.type,
                description.description + "a=candidate:1 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active\r\na=end-of-candidates\r\n",
            )
            this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        }
    }

    /** Sets the answer and connects the data channels to the address its candidate names. */
    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        signaling.execute {
            // Unlike WebRTC, which accepts any valid answer, this stub fails unless the
            // description is an ANSWER naming a TCP host candidate, and the error text is its own.
            val candidate = Regex("""a=candidate:\S+ \d+ tcp \d+ (\S+) (\d+) typ host""").find(description.description)
            if (description.type != SessionDescription.Type.ANSWER || candidate == null) {
                observer.onSetFailure("The answer names no loopback candidate")
                return@execute
            }
            remoteDescription = description
            observer.onSetSuccess()
            this.observer.onSignalingChange(SignalingState.STABLE)
            this.observer.onIceConnectionChange(IceConnectionState.CHECKING)
            Thread({
                try {
                    val (host, port) = candidate.destructured
                    val socket = Socket().apply { connect(InetSocketAddress(host, port.toInt()), 5_000) }
                    signaling.execute { this.observer.onIceConnectionChange(IceConnectionState.CONNECTED) }
                    channels.forEach { it.attach(socket) }
                } catch (e: Exception) {
                    signaling.execute { this.observer.onIceConnectionChange(IceConnectionState.FAILED) }
                }
            }, "webrtc-ice").apply { isDaemon = true }.start()
        }
    }

    fun close() {
        channels.forEach { it.close() }
    }

    fun dispose() {
        close()
    }
}
