/*
 * Reroutes communication audio for the current attempt, sending any exception to audioFailure
 * instead of throwing it.
 */
package chat.mural.network

internal fun LiveTransport.rerouteAudio(attempt: LiveTransport.Attempt) {
    if (isCurrent(attempt)) {
        try {
            routeCommunicationAudio(attempt)
        } catch (e: Exception) {
            audioFailure(attempt)
        }
    }
}
