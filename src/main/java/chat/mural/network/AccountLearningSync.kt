/*
 * Keeps an on-device learning journal for each account and syncs it with the account server. bind
 * switches the journal's owner when the session's account changes, folding the current archive
 * into the outgoing or stored owner's journal; changed schedules observe, applyLocal and a refresh
 * after each local edit; refresh pulls server pages and then pushes pending batches. The
 * generation and changeRevision counters let async steps detect an account switch or a newer edit
 * and drop stale results. busy keeps refreshes from overlapping, and the writes mutex serializes
 * journal file writes and deletions.
 */
package chat.mural.network

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import chat.mural.core.Archive
import chat.mural.core.CloudLearningData
import chat.mural.core.CloudLearningJournal
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountLearningSync(
    context: Context,
    origin: String,
    private val client: ManagedAccountClient,
    private val sessions: AccountSessionStore,
    private val scope: CoroutineScope,
    private val read: () -> Archive,
    private val canApply: () -> Boolean,
    private val apply: (Archive, Boolean) -> Unit,
) {
    /**
     * Hex SHA-256 of origin (64 lowercase characters), so each origin gets its own journal
     * directory and owner preferences file.
     */
    private val storageScope = MessageDigest.getInstance("SHA-256")
        .digest(origin.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    private val directory = File(context.filesDir, "account-learning/$storageScope")
    private val ownerStorage = context.getSharedPreferences("sayni_learning_owner.$storageScope", Context.MODE_PRIVATE)
    private val legacyOwner = context.getSharedPreferences("sayni_account_settings", Context.MODE_PRIVATE)
    /**
     * Account whose journal is in memory; null while signed out.
     */
    private var owner: String? = null
    private var bound = false
    private var binding = false
    private var busy = false
    private var journal = CloudLearningJournal()
    /**
     * Bumped on every account switch or deletion; async work captures it and drops its result if
     * it has moved.
     */
    internal var generation = 0
    /**
     * The changeRevision last folded into the journal; applyLocal runs only when it matches, so
     * older records never overwrite newer archive edits.
     */
    private var observedRevision = -1
    internal var changeRevision = 0
    private var saveJob: Job? = null
    private val writes = Mutex()
    var status by mutableStateOf("Sign in to back up and sync your learning.")
        private set

    internal fun file(id: String) = AtomicFile(File(directory, "$id.json"))

    /**
     * Defaults are read at call time, and the snapshot is taken before waiting on the lock, so
     * later journal mutations don't leak into this write; failWrite leaves the previous file in
     * place before the error is rethrown.
     */
    private suspend fun save(value: CloudLearningJournal = journal, id: String? = owner) {
        id ?: return
        val snapshot = value.snapshot()
        writes.withLock {
            withContext(Dispatchers.IO) {
                directory.mkdirs()
                val target = file(id)
                val bytes = CloudLearningData.json
                    .encodeToString(CloudLearningJournal.serializer(), snapshot)
                    .toByteArray(Charsets.UTF_8)
                val stream = target.startWrite()
                try {
                    stream.write(bytes)
                    target.finishWrite(stream)
                } catch (error: Exception) {
                    target.failWrite(stream)
                    throw error
                }
            }
        }
    }

    /**
     * After binding, the session is read again; if its account differs from the one at entry, bind
     * runs again so the newest session wins.
     */
    suspend fun bind() {
        if (!canApply() || binding) return
        binding = true
        val requested = sessions.read()?.takeIf { it.isValid(System.currentTimeMillis()) }?.accountID
        try {
            bindAccount()
        } finally {
            binding = false
            if (sessions.read()?.takeIf { it.isValid(System.currentTimeMillis()) }?.accountID != requested) scope.launch { bind() }
        }
    }

    private suspend fun bindAccount() {
        val next = sessions.read()?.takeIf { it.isValid(System.currentTimeMillis()) }?.accountID
        // Same account already bound: only a sync is needed.
        if (bound && next == owner) {
            refresh()
            return
        }
        val previous = read()
        // The legacy owner key is consulted only until "ever" has been recorded.
        val activeOwner = ownerStorage.getString("active", null)
            ?: if (ownerStorage.contains("ever")) null else legacyOwner.getString("owner", null)
        // First bind with no session and no recorded owner: there is nothing to migrate.
        if (!bound && next == null && activeOwner == null) {
            bound = true
            return
        }
        // Bumping both counters invalidates any observe, applyLocal or refresh still running for
        // the previous owner.
        generation += 1
        changeRevision += 1
        saveJob?.cancel()
        busy = true
        try {
            // Before switching, current archive records go to the in-memory owner's journal, or,
            // if none is loaded, to the stored owner's file when that owner differs from the new
            // account.
            when {
                owner != null -> {
                    observe()
                    save()
                }
                activeOwner != null && activeOwner != next -> {
                    val migrated = load(activeOwner) ?: CloudLearningJournal()
                    migrated.observe(withContext(Dispatchers.Default) { PreviousRecordsLoader(previous).execute() })
                    save(migrated, activeOwner)
                }
            }
        } catch (error: Exception) {
            // On failure owner and bound stay unchanged, so the next bind retries the whole
            // switch.
            busy = false
            status = "Couldn’t open the account backup. Existing local data has been retained."
            return
        }
        bound = true
        owner = next
        journal = CloudLearningJournal()
        // Example: stored owner "a", session "b" gives apply(preferences only, true); stored "b",
        // session "b" keeps the archive untouched.
        if (next == null || activeOwner != next) {
            apply(Archive(preferences = previous.preferences.copy()), activeOwner != next)
        }
        if (next == null) {
            ownerStorage.edit().remove("active").apply()
            busy = false
            status = "Sign in to back up and sync your learning."
            return
        }
        val revision = generation
        try {
            val loaded = load(next)
            // A later bind or accountDeleted has taken over; its state must not be overwritten.
            if (generation != revision) return
            journal = loaded ?: CloudLearningJournal()
            // Local records join the account only when it already owns this device's data or no owner was ever recorded.
            if (activeOwner == next || (!ownerStorage.contains("ever") && activeOwner == null)) {
                journal.observe(withContext(Dispatchers.Default) { PreviousRecordsReloader(previous).execute() })
            }
            if (generation != revision) return
            // Once "ever" is set, local records no longer join an account unless it is the active
            // one.
            ownerStorage.edit().putString("active", next).putBoolean("ever", true).apply()
            // Marks the journal current so applyLocal below may merge it.
            observedRevision = changeRevision
            applyLocal()
            save()
            busy = false
            scope.launch { refresh() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == revision) {
                busy = false
                status = "Couldn’t open the account backup. Existing local data has been retained."
                // Restores the archive read at entry, undoing any partial applyLocal, only when it
                // already belonged to this account.
                if (activeOwner == next) apply(previous, false)
            }
        }
    }

    /**
     * Returns null only when neither the file nor its .bak exists; require throws above
     * 150,000,000 bytes, which callers treat as a failed load.
     */
    private suspend fun load(id: String): CloudLearningJournal? = withContext(Dispatchers.IO) {
        val target = file(id)
        val backup = File("${target.baseFile.path}.bak")
        if (!target.baseFile.exists() && !backup.exists()) return@withContext null
        require(maxOf(target.baseFile.length(), backup.length()) <= 150_000_000L)
        CloudLearningData.json.decodeFromString(
            CloudLearningJournal.serializer(),
            target.readFully().toString(Charsets.UTF_8),
        )
    }

    /**
     * Runs synchronously: stale work is invalidated first, the archive is cleared only if the
     * deleted account is loaded, and file deletion takes the writes lock so it cannot interleave
     * with a save in progress.
     */
    fun accountDeleted(id: String) {
        generation += 1
        changeRevision += 1
        saveJob?.cancel()
        busy = false
        if (owner == id) {
            owner = null
            journal = CloudLearningJournal()
            apply(Archive(preferences = read().preferences.copy()), true)
        }
        ownerStorage.edit().remove("active").apply()
        legacyOwner.edit().remove("owner").apply()
        scope.launch {
            writes.withLock {
                withContext(Dispatchers.IO) { AccountFileDeletion(this@AccountLearningSync, id).execute() }
            }
        }
        status = "Sign in to back up and sync your learning."
    }

    /**
     * Each call cancels the previous job, so rapid edits collapse into one sync; the captured
     * revision and generation keep a superseded job from posting an error status.
     */
    fun changed() {
        if (owner == null) return
        val revision = ++changeRevision
        val expectedGeneration = generation
        saveJob?.cancel()
        saveJob = scope.launch {
            try {
                // Both stay on the scope's thread; they move only their record work off it.
                observe()
                applyLocal()
                ChangeRefresh(revision, this@AccountLearningSync, expectedGeneration).execute()
            } catch (error: Exception) {
                if (changeRevision == revision && generation == expectedGeneration && canApply()) {
                    status = "Saved on this device. Cloud backup is unavailable. Try again."
                }
            }
        }
    }

    /**
     * Folds the current archive's records into the journal; if an account switch or a newer edit
     * happened during the background load, the records are discarded.
     */
    internal suspend fun observe() {
        owner ?: return
        val snapshot = read()
        val revision = generation
        val changed = changeRevision
        val records = withContext(Dispatchers.Default) { ArchiveRecordsLoader(snapshot).execute() }
        if (generation != revision || changed != changeRevision) return
        journal.observe(records)
        observedRevision = changed
        save()
    }

    /**
     * Merges journal records into an archive snapshot off the main thread, applies it, then marks
     * the journal applied; any switch, newer edit or lost permission meanwhile cancels the apply.
     */
    private suspend fun applyLocal() {
        if (!canApply() || observedRevision != changeRevision) return
        val revision = generation
        val snapshot = read()
        val records = journal.records
        val changed = changeRevision
        val applied = withContext(Dispatchers.Default) { LocalApply(snapshot, records).execute() }
        if (generation != revision || changed != changeRevision || !canApply()) return
        apply(applied, false)
        journal.markApplied()
    }

    /**
     * Needs a valid session for the current owner and no sync already running; busy is checked
     * again after the session lookup before it is claimed.
     */
    suspend fun refresh() {
        val id = owner ?: return
        if (busy) return
        val session = sessions.read()?.takeIf { it.accountID == id && it.isValid(System.currentTimeMillis()) } ?: return
        if (owner != id || busy) return
        busy = true
        val revision = generation
        status = "Syncing account backup…"
        try {
            observe()
            do {
                // Pull phase: pages continue until the server reports no more, keeping the old
                // cursor when a page returns none.
                val page = client.learningData(session, journal.cursor)
                page.validate(id)
                if (generation != revision) return
                journal.receive(page.items)
                journal.cursor = page.cursor ?: journal.cursor
                save()
            } while (page.more)
            while (true) {
                // Push phase: the journal is saved before each upload so batch state survives a
                // crash, and the server's reply is matched against the batch it answers.
                val batch = journal.nextBatch() ?: break
                save()
                val page = client.saveLearningData(session, batch)
                page.validate(id)
                if (generation != revision) return
                journal.receive(page.items, batch)
                save()
            }
            observe()
            applyLocal()
            save()
            status = "Learning backed up and synced with your account."
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation == revision) status = "Saved on this device. Cloud backup is unavailable. Try again."
        } finally {
            // A newer generation has already reset busy for its own work, so only the same
            // generation clears it.
            if (generation == revision) busy = false
        }
    }
}
