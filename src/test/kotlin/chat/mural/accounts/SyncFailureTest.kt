/*
 * Covers failures of both syncs: an API path that doesn't answer, and a stored session whose
 * access token belongs to a second account. Two accounts are registered through the client on the
 * first use of accounts. crossed() then saves the first account's session carrying the second
 * account's token. In each case the tests expect an unavailable status, no write to the other
 * account and no data from it locally. They also expect recovery once the right session is saved
 * again.
 */
package chat.mural.accounts

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.mural.core.Archive
import chat.mural.core.CloudLearningBatch
import chat.mural.core.CloudLearningMutation
import chat.mural.core.CloudLearningPending
import chat.mural.core.Preferences
import chat.mural.network.AccountLearningSync
import chat.mural.network.AccountPreferencesSync
import chat.mural.network.AccountSessionStore
import chat.mural.network.ManagedAccountClient
import chat.mural.stubs.ManagedServer
import chat.mural.stubs.Stubs
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The syncs' status when the managed API fails or answers for another account; local data stays. */
@RunWith(RobolectricTestRunner::class)
class SyncFailureTest {
    @Before fun start() = Stubs.start()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sessions = AccountSessionStore(app)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val client by lazy { ManagedAccountClient(ManagedServer.origin) }
    private val accounts by lazy { runBlocking { List(2) { client.email("${UUID.randomUUID()}@example.com", "sync-password", null).session } } }

    /**
     * The saved session keeps accounts[0]'s ID and other fields but carries accounts[1]'s token,
     * so the ID and the token disagree.
     */
    private fun crossed() = runBlocking { sessions.save(accounts[0].copy(accessToken = accounts[1].accessToken)) }

    @Test fun preferencesSyncFailsWithoutTakingAnotherAccountsSettings() {
        val (mine, other) = accounts
        var local = Preferences(sessionMinutes = 15)
        fun sync(origin: String) = AccountPreferencesSync(app, ManagedAccountClient(origin), sessions, scope, { local }, { local = it.applyTo(local) }, { true })
        runBlocking { sessions.save(mine) }
        // Appending /down to the origin gives a path that the assertion below expects to fail with
        // the unavailable status.
        val down = sync(ManagedServer.origin + "/down")
        runBlocking { down.bind() }
        assertEquals("Saved on this device. Sync unavailable. Try again.", down.status)
        crossed()
        val sync = sync(ManagedServer.origin)
        runBlocking { sync.bind() }
        // The other account's preferences being null shows the crossed bind wrote nothing there.
        assertEquals("Saved on this device. Sync unavailable. Try again." to null, sync.status to ManagedServer.accountByID(other.accountID)!!.preferences)
        // Saving the right session before refresh recovers the sync, and the server then holds
        // this device's 15 minutes.
        runBlocking { sessions.save(mine); sync.refresh() }
        assertEquals("Settings synced with your account." to 15, sync.status to ManagedServer.accountByID(mine.accountID)!!.preferences!!.sessionMinutes)
    }

    @Test fun learningSyncRefusesAnotherAccountsPage() {
        val hidden = buildJsonObject { put("hidden", true) }
        // The second account gets a hidden word first, so any data crossing over through the
        // shared token would show as zorro in the local archive.
        runBlocking { client.saveLearningData(accounts[1], CloudLearningBatch(pending = listOf(CloudLearningPending(mutation = CloudLearningMutation("hiddenWord", "zorro", hidden, 0))))) }
        crossed()
        var archive = Archive(preferences = Preferences(hiddenWords = listOf("hola")))
        val sync = AccountLearningSync(app, ManagedServer.origin, client, sessions, scope, { archive }, { true }, { next, _ -> archive = next })
        runBlocking { sync.bind() }
        await("the failure") { sync.status == "Saved on this device. Cloud backup is unavailable. Try again." }
        runBlocking { sessions.save(accounts[0]) }
        await("the account's own sync") { runBlocking { sync.refresh() }; sync.status == "Learning backed up and synced with your account." }
        // Only hola remains: nothing from the other account's page was applied, even after the
        // successful refresh.
        assertEquals(listOf("hola"), archive.preferences.hiddenWords)
    }
}
