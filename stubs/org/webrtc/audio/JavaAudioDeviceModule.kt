// Stand-in for WebRTC's Java audio device module (io.github.webrtc-sdk:android 125.6422.07), test and
// start time only. The microphone and the speaker are devices: this module records nothing and
// plays nothing, so its sample callbacks are never called.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule {
    fun getNativeAudioDeviceModulePointer(): Long
    fun release()
    fun setSpeakerMute(mute: Boolean)
    fun setMicrophoneMute(mute: Boolean)
}

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    /** Whether the (silent) microphone is muted, as LiveTransport last set it. */
    @Volatile
    var microphoneMuted = false
        private set

    /**
     * Always 0 in this stub, where WebRTC gives the address of its native module.
     */
    override fun getNativeAudioDeviceModulePointer(): Long = 0
    override fun release() {}
    override fun setSpeakerMute(mute: Boolean) {}
    override fun setMicrophoneMute(mute: Boolean) {
        microphoneMuted = mute
    }

    class AudioSamples(val audioFormat: Int, val channelCount: Int, val sampleRate: Int, val data: ByteArray)

    interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    interface PlaybackSamplesReadyCallback {
        fun onWebRtcAudioTrackSamplesReady(samples: AudioSamples)
    }

    enum class AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    interface AudioRecordErrorCallback {
        fun onWebRtcAudioRecordInitError(message: String?)
        fun onWebRtcAudioRecordStartError(code: AudioRecordStartErrorCode?, message: String?)
        fun onWebRtcAudioRecordError(message: String?)
    }

    class Builder internal constructor(private val context: Context) {
        /**
         * The three callback setters drop their callback in this stub, so none is ever called,
         * while WebRTC's builder keeps each one for the module.
         */
        fun setSamplesReadyCallback(callback: SamplesReadyCallback): Builder = this
        fun setPlaybackSamplesReadyCallback(callback: PlaybackSamplesReadyCallback): Builder = this
        fun setAudioRecordErrorCallback(callback: AudioRecordErrorCallback): Builder = this
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }
}
