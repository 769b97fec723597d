/*
 * Hands attempt cleanup to cleanupIfCurrent, passing the attempt unchanged.
 */
package chat.mural.network

internal fun LiveTransport.cleanupAttempt(attempt: LiveTransport.Attempt) {
    cleanupIfCurrent(attempt)
}
