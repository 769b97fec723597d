/*
 * Forwards microphone and playback levels to onLevels; a null attempt skips the current-attempt
 * check.
 */
package chat.mural.network

internal fun LiveTransport.emitLevels(attempt: LiveTransport.Attempt?, microphone: Double, playback: Double) {
    if (attempt == null || isCurrent(attempt)) onLevels?.invoke(microphone, playback)
}
