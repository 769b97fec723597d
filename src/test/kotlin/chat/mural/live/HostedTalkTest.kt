package chat.mural.live

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.mural.AccountViewModel
import chat.mural.MuralViewModel
import chat.mural.accounts.await
import chat.mural.core.ConversationProvider
import chat.mural.core.Speaker
import chat.mural.stubs.HostedRoutes
import chat.mural.stubs.ManagedServer
import chat.mural.stubs.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J6: a voice talk on hosted minutes: the lease, captions, a typed message, a meaning, the lease closed and charged. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HostedTalkTest {
    @Before fun start() = Stubs.start()

    @Test fun hostedTalkRunsOnTheAccountsMinutes() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        val account = AccountViewModel(application)
        await("providers") { account.state.value.providersLoaded && !account.state.value.busy }
        account.signInWithEmail("lena@example.com", "hosted-password")
        await("sign-in") { account.state.value.signedIn && !account.state.value.busy }
        val accountID = account.state.value.accountID!!
        ManagedServer.credit(accountID, 20 * 60_000L)

        val vm = MuralViewModel(application)
        await("history") { !vm.loadingHistory }
        vm.accountChanged(account.state.value)
        vm.selectProvider(ConversationProvider.HOSTED_MINUTES)
        vm.startVoice()
        await("connection") { vm.state == "listening" }
        val lease = HostedRoutes.leases(ManagedServer).values.single { it.accountID == accountID }
        // Read once connected: signing in may have moved a guest grant's minutes to the account.
        val before = ManagedServer.accountByID(accountID)!!.balanceMilliseconds
        await("the partner's opening") { vm.passages.any { it.speaker == Speaker.assistant && it.text.startsWith("Hello") } }

        lease.peer.speak("Wir fahren morgen nach Hamburg")
        await("the learner's words") { vm.passages.any { it.speaker == Speaker.user && it.text == "Wir fahren morgen nach Hamburg" } }
        vm.sendTyped("Wie spät ist es")
        await("the answer to the typed message") { vm.passages.any { "You said: \"Wie spät ist es\"" in it.text } }

        vm.lookup("Hamburg", "Wir fahren morgen nach Hamburg")
        await("the meaning") { vm.lookupState?.loading == false }
        assertTrue(vm.lookupState!!.meaning.startsWith("\"Hamburg\""))

        vm.endVoice()
        await("the lease closed") { !vm.isRunning && lease.state == "closed" }
        val after = ManagedServer.accountByID(accountID)!!
        assertTrue(after.balanceMilliseconds < before)
        assertEquals(0L, after.reservedMilliseconds)
    }
}
