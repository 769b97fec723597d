/*
 * Pushes the shared mutedState to the attempt's audio device module, if it has one.
 */
package chat.mural.network

internal fun LiveTransport.applyMicrophoneMute(attempt: LiveTransport.Attempt) {
    // Stale attempts and attempts already closing are left untouched.
    if (isCurrent(attempt) && !attempt.closing.get()) {
        try {
            attempt.audioDeviceModule?.setMicrophoneMute(mutedState)
        } catch (e: Exception) {
            audioFailure(attempt)
        }
    }
}
