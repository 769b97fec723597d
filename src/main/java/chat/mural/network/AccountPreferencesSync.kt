/*
 * Keeps one signed-in account's learning preferences in step between the device and the server.
 * bind() picks the account from a still-valid session, restores its cached values and unsent
 * changes from shared preferences, and applies them. changed() folds local edits into a pending
 * JSON set and schedules a delayed refresh(). refresh() fetches or seeds the remote settings,
 * pushes pending edits, merges the reply with what is still pending, and caches it. A generation
 * counter, bumped on each account switch, makes replies to an earlier account's request get
 * ignored, and busy allows one refresh at a time.
 */
package chat.mural.network

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import chat.mural.core.AccountFailure
import chat.mural.core.AccountLearningPreferences
import chat.mural.core.AccountPreferencesEnvelope
import chat.mural.core.Preferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class AccountPreferencesSync(
    context: Context,
    private val client: ManagedAccountClient,
    private val sessions: AccountSessionStore,
    private val scope: CoroutineScope,
    private val read: () -> Preferences,
    private val apply: (AccountLearningPreferences) -> Unit,
    private val canApply: () -> Boolean,
) {
    /**
     * Holds one cached entry per account ID, plus an "owner" key recording the last bound account.
     */
    private val storage = context.getSharedPreferences("sayni_account_settings", Context.MODE_PRIVATE)
    private var account: String? = null
    private var values = AccountLearningPreferences(Preferences())
    /**
     * Field edits not yet acknowledged by the server, saved with values so they survive a restart.
     */
    private var pending = JsonObject(emptyMap())
    private var busy = false
    /**
     * Becomes true once the server has returned settings for this binding; until then refresh()
     * fetches before pushing.
     */
    private var remoteKnown = false
    /**
     * Last preferences seen on the device; changed() diffs against it.
     */
    private var localValues = AccountLearningPreferences(read())
    private var generation = 0
    private var saveJob: Job? = null

    var status by mutableStateOf("Settings are saved on this device.")
        private set

    private fun applyLocal() {
        localValues = values
        apply(values)
    }

    private fun save() {
        storage.edit().putString(account, Json.encodeToString(Cache.serializer(), Cache(values, pending))).apply()
    }

    suspend fun bind() {
        // An expired session counts as signed out.
        val next = sessions.read()?.takeIf { it.isValid(System.currentTimeMillis()) }?.accountID
        if (next == account) {
            refresh()
            return
        }
        val previous = account
        // Bumping generation makes the old request's results and finally block ignored, so busy is
        // reset here for the new account.
        generation += 1
        saveJob?.cancel()
        busy = false
        remoteKnown = false
        pending = JsonObject(emptyMap())
        account = next

        if (next == null) {
            values = AccountLearningPreferences(Preferences())
            // Defaults are pushed to the device only when leaving an account.
            if (previous != null && canApply()) applyLocal()
            status = "Settings are saved on this device."
            return
        }

        // A missing, undecodable or invalid cache, including a merge that throws, yields null and
        // falls to the else branch.
        val cached = runCatching {
            storage.getString(next, null).orEmpty().let { raw ->
                Json.decodeFromString(Cache.serializer(), raw)
            }.also {
                it.values.validate()
                AccountLearningPreferences.merge(it.values, it.pending)
            }
        }.getOrNull()

        if (cached != null) {
            pending = cached.pending
            values = AccountLearningPreferences.merge(cached.values, pending)
        } else {
            // The device's current preferences are adopted only for the first account ever bound
            // here; any later account without a cache starts from defaults.
            val fresh = previous == null && !storage.contains("owner")
            values = AccountLearningPreferences(if (fresh) read() else Preferences())
        }
        storage.edit().putString("owner", next).apply()
        if (canApply()) applyLocal()
        save()
        refresh()
    }

    fun changed(local: Preferences) {
        if (account == null) return
        val changed = AccountLearningPreferences(local)
        // Also skips echoes of applyLocal(), which sets localValues before applying.
        if (changed == localValues) return
        if (runCatching { changed.validate() }.isFailure) return
        val changes = changed.changesFrom(localValues)
        // For a key present in both maps, the newer change wins.
        pending = JsonObject(pending + changes)
        values = AccountLearningPreferences.merge(values, changes)
        localValues = changed
        save()
        status = "Saving settings…"
        schedule()
    }

    private fun schedule() {
        saveJob?.cancel()
        saveJob = scope.launch {
            // Debounce: each edit cancels the previous job, so a burst of edits triggers one
            // refresh 700 ms after the last.
            delay(700)
            refresh()
        }
    }

    suspend fun refresh() {
        val id = account ?: return
        if (busy) return
        val session = sessions.read()?.takeIf { it.isValid(System.currentTimeMillis()) && it.accountID == id } ?: return
        // Checked again because the session read may suspend while the account switches.
        if (account != id || busy) return
        busy = true
        val revision = generation
        val pushed = pending
        status = if (pushed.isEmpty()) "Checking settings…" else "Saving settings…"

        fun acknowledge(response: AccountPreferencesEnvelope) {
            if (generation != revision) return
            if (response.accountID != id) throw AccountFailure.InvalidResponse
            val remote = response.settings ?: throw AccountFailure.InvalidResponse
            remote.validate()
            // Clears only the entries that were pushed; edits made during the request stay
            // pending.
            pending = AccountLearningPreferences.acknowledge(pending, pushed)
            values = AccountLearningPreferences.merge(remote, pending)
            save()
            if (canApply()) applyLocal()
            status = if (pending.isEmpty()) "Settings synced with your account." else "Saving settings…"
        }

        try {
            if (remoteKnown && pushed.isNotEmpty()) {
                acknowledge(client.savePreferences(session, pushed))
            } else {
                var response = client.preferences(session)
                if (generation != revision) return
                if (response.accountID != id) throw AccountFailure.InvalidResponse
                // The account has no stored settings yet: seed it with the current values.
                if (response.settings == null) {
                    response = client.savePreferences(session, values.fields(), true)
                }
                if (generation != revision) return
                if (response.accountID != id) throw AccountFailure.InvalidResponse
                val remote = response.settings ?: throw AccountFailure.InvalidResponse
                remote.validate()
                remoteKnown = true
                // With the remote state now known, pending edits go out in a second call.
                if (pushed.isNotEmpty()) {
                    response = client.savePreferences(session, pushed)
                }
                acknowledge(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Pending edits stay cached, so a later refresh can resend them.
            if (generation == revision) status = "Saved on this device. Sync unavailable. Try again."
        } finally {
            if (generation == revision) {
                busy = false
                // Reschedules only when new edits arrived during the request; after a failure
                // pending still equals pushed, so nothing is rescheduled.
                if (pending.isNotEmpty() && pending != pushed) schedule()
            }
        }
    }

    @Serializable
    private data class Cache(
        val values: AccountLearningPreferences,
        val pending: JsonObject,
    )
}
