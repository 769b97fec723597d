/*
 * Checks AccountPreferencesSync for a signed-in account. bind pushes the local settings, changed
 * pushes an edit, and refresh pulls a field saved by another client while keeping the fields it
 * didn't send. Local settings live in a var that is read through a supplier and overwritten
 * through applyTo in the apply callback. The sync runs on a Default scope, so the push from
 * changed is awaited through status, while bind and refresh are run blocking.
 */
package chat.mural.accounts

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.mural.AccountViewModel
import chat.mural.core.Preferences
import chat.mural.network.AccountPreferencesSync
import chat.mural.network.AccountSessionStore
import chat.mural.network.ManagedAccountClient
import chat.mural.network.ManagedAccountConfiguration
import chat.mural.stubs.ManagedServer
import chat.mural.stubs.Stubs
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
import org.robolectric.annotation.Config

/** The practice settings go to the account, and another device's edit comes back. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PreferenceSyncTest {
    @Before fun start() = Stubs.start()

    @Test fun settingsFollowTheAccount() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val account = AccountViewModel(app)
        account.signInWithEmail("sam@example.com", "settings-password")
        await("sign-in") { account.state.value.signedIn && !account.transitionBusy.value }
        val id = account.state.value.accountID!!
        val client = ManagedAccountClient(ManagedAccountConfiguration.current()!!.origin)
        val sessions = AccountSessionStore(app)
        var preferences = Preferences(sessionMinutes = 15)
        val sync = AccountPreferencesSync(
            app, client, sessions, CoroutineScope(SupervisorJob() + Dispatchers.Default),
            { preferences }, { preferences = it.applyTo(preferences) }, { true },
        )

        // bind is run blocking, so the server already holds the local 15 minutes when the next
        // assertion reads it.
        runBlocking { sync.bind() }
        assertEquals(15, ManagedServer.accountByID(id)!!.preferences!!.sessionMinutes)

        preferences = preferences.copy(sessionMinutes = 20, interests = "jazz")
        sync.changed(preferences)
        // changed is not awaited, so the test polls until the status reports the save before it
        // reads the server.
        await("saved") { sync.status == "Settings synced with your account." }
        assertEquals("jazz", ManagedServer.accountByID(id)!!.preferences!!.interests)

        val session = runBlocking { sessions.read() }!!
        // Only sessionMinutes is sent, making the refresh a partial update: applyTo takes 30, and
        // the local interests value of jazz is kept.
        runBlocking { client.savePreferences(session, buildJsonObject { put("sessionMinutes", 30) }) }
        runBlocking { sync.refresh() }
        assertEquals(30, preferences.sessionMinutes)
        assertEquals("jazz", preferences.interests)
    }
}
