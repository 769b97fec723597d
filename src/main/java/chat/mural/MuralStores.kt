/*
 * Local persistence for the app. The learning archive is one JSON file written through AtomicFile
 * and read back with the same ArchiveCodec. The OpenAI key and the provider settings go into
 * separate private SharedPreferences files. AssessmentResult and HostedBinding are small holders:
 * one adds an assessment to a talk's latest record, and the other keeps a hosted lease with its
 * reservation time.
 */
package chat.mural

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import chat.mural.core.Archive
import chat.mural.core.ArchiveCodec
import chat.mural.core.Assessment
import chat.mural.core.ConversationProvider
import chat.mural.core.SessionRecord
import chat.mural.network.HostedAPIClient
import chat.mural.network.TeachingClient
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

/** The archive as one save writes it. */
data class LearningSnapshot(val archive: Archive)

/** The archive in app storage, written whole through an AtomicFile in its export form. */
class LearningRepository(context: Context) {
    /**
     * AtomicFile keeps the previous file until a write finishes, so a save interrupted midway
     * leaves the old archive readable.
     */
    private val file = AtomicFile(File(context.filesDir, "archive.json"))

    /** No file yet gives an empty archive; an unreadable one throws. */
    fun load(): LearningSnapshot = try {
        // Any decode failure reaches the caller; only a missing file gives an empty archive.
        LearningSnapshot(ArchiveCodec.decode(file.readFully()))
    } catch (_: FileNotFoundException) {
        LearningSnapshot(Archive())
    }

    fun save(snapshot: LearningSnapshot) {
        val stream = file.startWrite()
        try {
            stream.write(ArchiveCodec.encode(snapshot.archive))
            file.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partly written file, and the error is rethrown to the caller.
            file.failWrite(stream)
            throw error
        }
    }
}

/** The OpenAI key for the personal-key provider, in the app's private preferences. */
class CredentialStore(context: Context) {
    private val storage = context.getSharedPreferences("mural_credentials", Context.MODE_PRIVATE)
    val hasKey: Boolean get() = key() != null
    fun key(): String? = storage.getString("openai_key", null)
    /**
     * commit writes the change before returning; the provider setting uses apply instead.
     */
    fun save(key: String) { storage.edit().putString("openai_key", key).commit() }
    fun remove() { storage.edit().remove("openai_key").commit() }
}

/**
 * The chosen provider, the owner of each hosted talk (kept for continuing it), this installation's
 * guest token, and the account its guest minutes were linked to (the acknowledged marker).
 */
internal class ProviderStore(context: Context) {
    private val storage = context.getSharedPreferences("mural_provider", Context.MODE_PRIVATE)

    var provider: ConversationProvider
        get() = storage.getString("provider", null)?.let(ConversationProvider::valueOf) ?: ConversationProvider.HOSTED_MINUTES
        set(value) { storage.edit().putString("provider", value.name).apply() }

    /**
     * One key per talk, "hosted." followed by the talk id, holding the owner's account id.
     */
    fun markHosted(id: String, accountID: String) { storage.edit().putString("hosted.$id", accountID).commit() }
    fun hostedOwner(id: String): String? = storage.getString("hosted.$id", null)

    var guestLinkedOwner: String?
        get() = storage.getString("guest.linked", null)
        set(value) { storage.edit().putString("guest.linked", value).commit() }

    /**
     * The token is created on the first call and stored, so every later call returns the same one.
     */
    fun installationToken(): String = storage.getString("installation", null)
        ?: UUID.randomUUID().toString().also { storage.edit().putString("installation", it).commit() }
}

/** What requestAssessment gives back: the talk it belongs to and the assessment to add to it. */
class AssessmentResult(val sessionID: String, private val assessment: Assessment) {
    /** The latest record with the assessment added; null when the talk is gone. */
    fun applying(latest: SessionRecord?): SessionRecord? =
        latest?.copy(assessments = latest.assessments + assessment)
}

/** A hosted talk's lease, with the helper calls it admits; [since] is when it was reserved (elapsedRealtime). */
internal class HostedBinding(
    val lease: HostedAPIClient.HostedLease,
    val teaching: TeachingClient,
    val since: Long = SystemClock.elapsedRealtime(),
)
