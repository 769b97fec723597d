/*
 * Identifies a live session by ID and lets callers request its close from a coroutine.
 */
package chat.mural.network

interface LiveSessionLease {
    val sessionID: String
    suspend fun requestClose()
}
