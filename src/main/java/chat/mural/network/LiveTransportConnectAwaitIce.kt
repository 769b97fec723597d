/*
 * Suspends the caller until the attempt's iceComplete signal completes.
 */
package chat.mural.network

internal suspend fun LiveTransport.awaitIce(attempt: LiveTransport.Attempt) {
    attempt.iceComplete.await()
}
