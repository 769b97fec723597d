/*
 * Persists one AccountSession as UTF-8 JSON through AtomicFile, and runs each read, save and clear
 * on the IO dispatcher. The lock belongs to the companion object, so it is shared by every
 * instance in the process. That lets read, save and clear run one at a time across all stores. As
 * a result, a read never meets a file that another store is halfway through replacing.
 */
package chat.mural.network

import android.content.Context
import android.util.AtomicFile
import chat.mural.core.AccountSession
import chat.mural.core.AccountSessionStorage
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The signed-in session in a file of the app's private storage. Nothing is cached in memory, so
 * every instance reads what the last save or clear left.
 */
class AccountSessionStore(context: Context) : AccountSessionStorage {
    private val file = AtomicFile(File(context.filesDir, "account-session.json"))

    override suspend fun read(): AccountSession? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            try {
                // A missing file reads as no session, but a file that exists and isn't valid
                // session JSON throws from decoding.
                Json.decodeFromString(AccountSession.serializer(), file.readFully().toString(Charsets.UTF_8))
            } catch (_: FileNotFoundException) {
                null
            }
        }
    }

    override suspend fun save(session: AccountSession) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val stream = file.startWrite()
            // finishWrite puts the new content in place only after every byte is written. On any
            // error, failWrite drops the partial write and the previous session stays readable,
            // then the error is rethrown.
            try {
                stream.write(Json.encodeToString(AccountSession.serializer(), session).toByteArray(Charsets.UTF_8))
                file.finishWrite(stream)
            } catch (error: Exception) {
                file.failWrite(stream)
                throw error
            }
        }
    }

    override suspend fun clear() = withContext(Dispatchers.IO) {
        synchronized(lock) { file.delete() }
    }

    private companion object {
        val lock = Any()
    }
}
