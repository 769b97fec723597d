/*
 * Drives one AccountViewModel through a whole account lifecycle against the stubbed managed
 * server: email registration, sign-out, a refused password, a password reset, deletion, then a
 * Google sign-in. Every action returns before it is done. So each step is followed by await, which
 * runs the main looper until the expected state shows and the model is idle. The steps must stay
 * in this order, because each one starts from the state the previous step left.
 */
package chat.mural.accounts

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.mural.AccountViewModel
import chat.mural.MainActivity
import chat.mural.core.AccountNotice
import chat.mural.signInWithGoogle
import chat.mural.stubs.GoogleSignInStandIn
import chat.mural.stubs.ManagedServer
import chat.mural.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Email sign-in, a wrong password, password reset, sign-out, deletion, Google sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AccountSignInTest {
    @Before fun start() = Stubs.start()

    @Test fun signInResetSignOutDeleteAndGoogle() {
        val account = AccountViewModel(ApplicationProvider.getApplicationContext<Application>())
        // Both busy flags must be clear. Waiting on signedIn alone could pass while a transition
        // is still finishing, and the next action would then start mid-flight.
        val idle = { !account.transitionBusy.value && !account.state.value.busy }
        await("providers") { account.state.value.providersLoaded && idle() }

        // The await below calls this step registration: the address has no account yet, so this
        // first sign-in is expected to create one.
        account.signInWithEmail("ada@example.com", "first-password")
        await("registration") { account.state.value.signedIn && idle() }
        assertTrue(account.state.value.emailSignIn)
        account.signOut()
        await("sign-out") { !account.state.value.signedIn && idle() }

        account.signInWithEmail("ada@example.com", "not-the-password")
        await("refusal") { account.state.value.notice != null && idle() }
        assertEquals(AccountNotice.EMAIL_CREDENTIALS, account.state.value.notice)

        // requestPasswordReset suspends and returns a nullable challenge, and the !! turns a null
        // into a test failure. The reset code is read back from the server's record for the
        // address, not from any message.
        val challenge = runBlocking { account.requestPasswordReset("ada@example.com", "en") }!!
        val code = ManagedServer.lastResetCode("ada@example.com")!!
        runBlocking { account.confirmPasswordReset(challenge, code, "second-password") }
        account.signInWithEmail("ada@example.com", "second-password")
        await("sign-in after reset") { account.state.value.signedIn && idle() }

        account.deleteAccount()
        await("deletion") { account.state.value.notice == AccountNotice.DELETED && idle() }
        assertFalse(account.state.value.signedIn)

        // The activity is only built, never started, and hosts the Google flow. The address set on
        // GoogleSignInStandIn is the one the final assertion expects as the signed-in email.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        GoogleSignInStandIn.address = "grace@example.com"
        account.signInWithGoogle { configuration, nonce -> activity.signInWithGoogle(configuration, nonce) }
        await("Google sign-in") { account.state.value.signedIn && idle() }
        assertEquals("grace@example.com", account.state.value.email)
    }
}
