/*
 * Suspending read, save and clear of one optional AccountSession.
 */
package chat.mural.core

interface AccountSessionStorage {
    suspend fun read(): AccountSession?
    suspend fun save(session: AccountSession)
    suspend fun clear()
}
