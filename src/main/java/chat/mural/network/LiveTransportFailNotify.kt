/*
 * Reports the message only if the generation is unchanged and no attempt is active.
 */
package chat.mural.network

internal fun LiveTransport.notifyFailure(failureGeneration: Long, message: String) {
    if (generation.get() == failureGeneration && activeAttempt == null) onFailure?.invoke(message)
}
