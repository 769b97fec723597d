/*
 * Suspends the caller until the attempt's started signal completes.
 */
package chat.mural.network

internal suspend fun LiveTransport.awaitStarted(attempt: LiveTransport.Attempt) {
    attempt.started.await()
}
