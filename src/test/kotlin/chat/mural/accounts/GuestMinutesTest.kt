/*
 * Checks three things: a fresh installation ID gets a guest minute grant from the managed server,
 * linking that grant to a newly signed-in account moves the minutes to the account, and the
 * installation then gets no second grant. The GuestMinuteController runs on its own
 * Default-dispatcher scope, so its state is polled with await rather than read right after
 * start().
 */
package chat.mural.accounts

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.mural.AccountViewModel
import chat.mural.core.GuestMinuteController
import chat.mural.core.GuestMinuteStatus
import chat.mural.network.AccountSessionStore
import chat.mural.network.ManagedAccountClient
import chat.mural.network.ManagedAccountConfiguration
import chat.mural.stubs.ManagedServer
import chat.mural.stubs.Stubs
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A guest grant for this installation, its balance, and its link on sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GuestMinutesTest {
    @Before fun start() = Stubs.start()

    @Test fun grantThenLinkOnSignIn() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The supplier returns this same random ID on every call, so both start() calls below ask
        // on behalf of one installation.
        val installation = UUID.randomUUID().toString()
        val client = ManagedAccountClient(ManagedAccountConfiguration.current()!!.origin)
        val guest = GuestMinuteController(client, { installation }, CoroutineScope(SupervisorJob() + Dispatchers.Default))

        guest.start()
        await("grant") { guest.state.value.status == GuestMinuteStatus.READY }
        assertEquals(ManagedServer.guestGrantMilliseconds, guest.state.value.remainingMilliseconds)

        val account = AccountViewModel(app)
        account.signInWithEmail("noor@example.com", "guest-password")
        await("sign-in") { account.state.value.signedIn && !account.transitionBusy.value }
        // link needs the stored session, which exists only once sign-in has finished. A null from
        // read() fails the test here through !!.
        runBlocking { guest.link(AccountSessionStore(app).read()!!) }
        assertEquals(GuestMinuteStatus.READY, guest.state.value.status)
        assertEquals(account.state.value.accountID, guest.state.value.accountID)

        // The minutes are the account's now, and this installation's grant needs a sign-in.
        account.refresh()
        // The account's balance must equal the grant amount exactly, showing the link moved the
        // whole grant to the account.
        await("member minutes") { account.state.value.minutes?.availableMilliseconds == ManagedServer.guestGrantMilliseconds && !account.state.value.busy }
        guest.start()
        await("grant again") { guest.state.value.status == GuestMinuteStatus.SIGN_IN_REQUIRED }
    }
}
