// Stand-in for WebRTC's small value classes (io.github.webrtc-sdk:android 125.6422.07), test and
// start time only: SessionDescription, SdpObserver, MediaConstraints, IceCandidate, media tracks.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaStream(private val nativeStream: Long)

open class MediaSource(private val nativeSource: Long) {
    fun dispose() {}
}

class AudioSource(nativeSource: Long) : MediaSource(nativeSource)

open class MediaStreamTrack internal constructor(private val id: String) {
    fun id(): String = id
    /**
     * Releases nothing here; in WebRTC it frees the native track, which can't be used afterwards.
     */
    open fun dispose() {}
}

/** The microphone's track; the stand-in's audio module records nothing, so it carries silence. */
class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class RtpSender internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}
