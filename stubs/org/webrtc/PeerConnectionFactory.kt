// Stand-in for WebRTC (io.github.webrtc-sdk:android 125.6422.07), test and start time only: the
// classes and members LiveTransport calls, with the library's names and JVM signatures. The real AAR
// (native code that can't load on a JVM) is on the main compile class path only. A data channel
// travels over a loopback TCP socket to the peer named in the SDP answer (see PeerConnection).
package org.webrtc

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor(private val audioDeviceModule: AudioDeviceModule?) {
    /** Observer callbacks run here, one at a time, as WebRTC's signaling thread runs them. */
    private val signaling: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }

    class InitializationOptions private constructor(val applicationContext: Context) {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions(context)
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder(context)
        }
    }

    class Builder internal constructor() {
        private var audioDeviceModule: AudioDeviceModule? = null

        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule): Builder = apply { this.audioDeviceModule = audioDeviceModule }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(audioDeviceModule)
        }
    }

    /**
     * Ignores the configuration and never returns null, whereas WebRTC returns null when it can't
     * create the connection.
     */
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer, signaling)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource(0)

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    fun dispose() {
        signaling.shutdown()
    }

    companion object {
        @Volatile
        private var initialized = false

        /**
         * Only records the call in this stub; WebRTC also loads and initializes its native library
         * here.
         */
        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
