/*
 * Robolectric UI tests check that a failed talk start shows its error in a dialog, and that
 * dismissing the dialog opens the screen that resolves the error. A missing personal key leads to
 * settings. A hosted session that expired on the device, or was removed on the stub server, leads
 * to the account sheet. Each test drives the app through the App rule and waits on view-model
 * state instead of fixed delays. It checks both the screen that appears and that vm.error is
 * cleared. The two sign-in cases share one flow and differ only in how the session is ended.
 */
package chat.mural.app

import android.Manifest
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import chat.mural.core.GuestMinuteStatus
import chat.mural.network.AccountSessionStore
import chat.mural.stubs.ManagedServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Taps start with the microphone allowed and runs the app until the error dialog shows [message]. */
private fun App.startFails(message: String) {
    // Granting RECORD_AUDIO first gets the start past the permission request, so the failure seen
    // is the one under test.
    shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    click("talk-start")
    // The wait ends only when vm.error equals the message exactly; the dialog is then checked for
    // the same string.
    await("the error") { vm.error == message }
    compose.onNodeWithText(message).assertExists()
}

/** A start without a personal key offers the way to key setup in settings. */
@RunWith(RobolectricTestRunner::class)
class ErrorDialogKeySetupTest {
    /**
     * Starts from an onboarded archive with no personalKey argument, unlike the tests that talk on
     * the personal key.
     */
    @get:Rule val app = App(App.onboarded())

    @Test fun missingKeyLeadsToSettings() {
        app.openSettings()
        // Choosing the personal-key provider while no key is saved is what makes the next start
        // fail.
        app.setting("settings-provider-PERSONAL_KEY")
        app.click("settings-provider-confirm")
        app.click("settings-done")
        app.startFails("Add your OpenAI key in settings first.")
        // The settings list must not show while the dialog is up; only the dismissal opens it.
        app.compose.onNodeWithTag("settings-list").assertDoesNotExist()
        app.compose.onNodeWithText("Dismiss").performClick()
        app.awaitTag("settings-list")
        assertNull(app.vm.error)
    }
}

/** A hosted start whose session has expired here, or was ended on the server, offers the way to sign in again. */
@RunWith(RobolectricTestRunner::class)
class ErrorDialogSignInTest {
    @get:Rule val app = App(App.onboarded())

    /** Signs in with minutes, lets [endSession] end the session, then starts and follows the error's way out. */
    private fun signInLeadsToTheAccountSheet(endSession: (AccountSessionStore) -> Unit) {
        // The guest grant must be ready before the account sheet opens, because the later sign-in
        // is only counted once it links that grant.
        app.await("the guest grant") { app.vm.guestState.status == GuestMinuteStatus.READY }
        app.click("talk-account")
        // The sheet refreshes the account as it opens; its email button waits for that.
        app.compose.waitForIdle()
        // Tapping the email button before providers are loaded and the account is idle could land
        // on a control that isn't usable yet.
        app.await("the account providers") { app.vm.selectedAccount.let { it.providersLoaded && !it.busy } }
        app.click("account-email-sign-in")
        app.compose.onNodeWithTag("email-address").performTextInput("mia@example.com")
        app.compose.onNodeWithTag("email-password").performTextInput("minutes-password")
        app.click("email-submit")
        // Sign-in counts as done only when the account ID is set and the guest minutes carry that
        // same ID.
        app.await("sign-in and the guest link") { app.vm.selectedAccount.accountID.let { it != null && it == app.vm.guestState.accountID } }
        // Credits 20 × 60_000 = 1_200_000 ms to the signed-in account on the stub.
        ManagedServer.credit(app.vm.selectedAccount.accountID!!, 20 * 60_000L)
        app.click("account-done")
        // Ready, and the account's minutes read again to the same balance.
        app.await("minutes") { app.vm.hostedReadiness.let { it.ready && it.availableMilliseconds == app.vm.selectedAccount.minutes?.availableMilliseconds } }
        // The session is ended only after readiness is reached, so the later start fails on the
        // session alone, not on a lack of minutes.
        endSession(AccountSessionStore(app.compose.activity))

        // Both ways of ending the session must produce this same message.
        app.startFails("Sign in to use Mural minutes.")
        app.compose.onNodeWithTag("account-sheet").assertDoesNotExist()
        app.compose.onNodeWithText("Dismiss").performClick()
        app.awaitTag("account-sheet")
        assertNull(app.vm.error)
        // Besides reopening the account sheet, the failed start must leave the account signed out.
        app.await("the ended session signed out") { !app.vm.selectedAccount.signedIn }
    }

    /**
     * An expiresAt of 0 makes the stored session count as expired on the device, while the server
     * still holds its token.
     */
    @Test fun expiredSessionLeadsToTheAccountSheet() = signInLeadsToTheAccountSheet { sessions ->
        runBlocking { sessions.save(sessions.read()!!.copy(expiresAt = 0)) }
    }

    /**
     * Reads the stored access token and removes it from the stub's session map under the
     * ManagedServer monitor; the device's copy stays as it was.
     */
    @Test fun sessionEndedOnTheServerLeadsToTheAccountSheet() = signInLeadsToTheAccountSheet { sessions ->
        val token = runBlocking { sessions.read()!!.accessToken }
        synchronized(ManagedServer) { ManagedServer.sessions.remove(token) }
    }
}
