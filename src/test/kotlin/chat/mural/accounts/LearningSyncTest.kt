/*
 * Follows AccountLearningSync for a signed-in account along three paths. First, bind uploads the
 * local archive. Second, a later local change is pushed after a delay. Third, a change saved
 * straight to the server through the client arrives on refresh. The archive is a local var that
 * the sync reads through a supplier and replaces through its apply callback. That callback also
 * counts applies made off the main looper, and the count must stay zero. Progress is judged by the
 * sync's status text and by keys in the server's stored learning map.
 */
package chat.mural.accounts

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import chat.mural.AccountViewModel
import chat.mural.core.Archive
import chat.mural.core.CloudLearningBatch
import chat.mural.core.CloudLearningMutation
import chat.mural.core.CloudLearningPending
import chat.mural.core.Preferences
import chat.mural.network.AccountLearningSync
import chat.mural.network.AccountSessionStore
import chat.mural.network.ManagedAccountClient
import chat.mural.network.ManagedAccountConfiguration
import chat.mural.stubs.ManagedServer
import chat.mural.stubs.Stubs
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A signed-in account's learning is backed up, changes go up, another device's come down. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LearningSyncTest {
    @Before fun start() = Stubs.start()

    @Test fun backsUpAndSyncs() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val account = AccountViewModel(app)
        account.signInWithEmail("lin@example.com", "learning-password")
        await("sign-in") { account.state.value.signedIn && !account.transitionBusy.value }
        val id = account.state.value.accountID!!
        val origin = ManagedAccountConfiguration.current()!!.origin
        val client = ManagedAccountClient(origin)
        val sessions = AccountSessionStore(app)
        var archive = Archive(preferences = Preferences(hiddenWords = listOf("hola")))
        // As in MuralViewModel, the sync runs on the main scope and applies there alone.
        var appliedOffMain = 0
        // After the scope come the archive supplier, a lambda that always returns true, and the
        // apply callback; the callback ignores its second parameter.
        val sync = AccountLearningSync(
            app, origin, client, sessions, CoroutineScope(SupervisorJob() + Dispatchers.Main),
            { archive }, { true }, { next, _ -> if (Looper.myLooper() != Looper.getMainLooper()) appliedOffMain++; archive = next },
        )
        val synced = "Learning backed up and synced with your account."

        runBlocking { sync.bind() }
        // The hidden word is expected on the server under a type/word key, here hiddenWord/hola.
        await("first backup") { sync.status == synced && ManagedServer.accountByID(id)!!.learning.containsKey("hiddenWord/hola") }

        // A change here goes up on its own, a second after it.
        archive = archive.copy(preferences = archive.preferences.copy(hiddenWords = listOf("hola", "gracias")))
        sync.changed()
        // Each poll advances the main looper's clock by 100 ms. The one-second delay before upload
        // therefore passes after about ten polls, not in real time.
        await("upload of a change") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); ManagedServer.accountByID(id)!!.learning.containsKey("hiddenWord/gracias") }

        // Another device's change comes down on refresh.
        val session = runBlocking { sessions.read() }!!
        val hidden = buildJsonObject { put("hidden", true) }
        runBlocking {
            // The change is saved with the same session but outside this sync, so only a download
            // can bring it into the local archive.
            client.saveLearningData(session, CloudLearningBatch(pending = listOf(CloudLearningPending(mutation = CloudLearningMutation("hiddenWord", "adios", hidden, 0)))))
        }
        // refresh is called on every poll until adios reaches the local archive. Its apply runs on
        // the main scope, which only advances when await idles the looper.
        await("refresh") { runBlocking { sync.refresh() }; "adios" in archive.preferences.hiddenWords }
        assertEquals(synced, sync.status)
        assertEquals(0, appliedOffMain)
        // All three words must be present, so the downloaded change is merged with the local ones
        // rather than replacing the list.
        assertEquals(setOf("hola", "gracias", "adios"), archive.preferences.hiddenWords.toSet())
    }
}
