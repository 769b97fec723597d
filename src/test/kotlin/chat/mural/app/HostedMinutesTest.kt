/*
 * A Robolectric end-to-end test runs a hosted talk against the ManagedServer stub. A start without
 * an account leads to email sign-in, which links the guest grant to the account. The test then
 * empties the account, so the next start shows the minute access sheet. Crediting free and
 * purchased minutes and checking again lets the talk continue with the free-minutes notice. During
 * the talk it drives the stub lease's peer and looks up a word; after ending the talk it checks
 * the charge and the released reservation. Finally it checks that a talk on purchased minutes
 * alone shows no notice. The stub and the AccountViewModel are read directly, to compare against
 * what the app shows.
 */
package chat.mural.app

import android.Manifest
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import chat.mural.AccountViewModel
import chat.mural.R
import chat.mural.core.GuestMinuteStatus
import chat.mural.stubs.HostedRoutes
import chat.mural.stubs.ManagedServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A hosted talk: sign-in, the minute access sheet without minutes and with the balance read again, then a lease on
 * the account's free minutes first (with its notice) and a meaning from its helper, charged and closed; then a talk on
 * purchased minutes alone, with no notice.
 */
@RunWith(RobolectricTestRunner::class)
class HostedMinutesTest {
    @get:Rule val app = App(App.onboarded())

    @Test fun hostedTalkRunsOnTheAccountsMinutes() {
        shadowOf(app.compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.await("the guest grant") { app.vm.guestState.status == GuestMinuteStatus.READY }
        app.click("talk-start")
        // With no account signed in, the hosted start opens the account sheet instead of a talk.
        app.awaitTag("account-email-sign-in")
        app.compose.onNodeWithTag("account-email-sign-in").performScrollTo().performClick()
        app.compose.onNodeWithTag("email-address").performTextInput("hosted-minutes@example.com")
        app.compose.onNodeWithTag("email-password").performTextInput("hosted-password")
        app.compose.onNodeWithTag("email-submit").performScrollTo().performClick()
        app.awaitTag("account-back-to-talk")
        val id = app.vm.selectedAccount.accountID!!
        app.await("the guest minutes linked") { app.vm.guestState.accountID == id }
        val account = ViewModelProvider(app.compose.activity)[AccountViewModel::class.java]
        // The account's own view model must report exactly the guest grant as available, which
        // proves the link moved those minutes to the account.
        app.await("the linked minutes on the account") { account.state.value.minutes?.availableMilliseconds == ManagedServer.guestGrantMilliseconds }
        // Reserves up to Long.MAX_VALUE and charges exactly the amount reserve returned, so the
        // balance is used up before the next start.
        ManagedServer.reserve(id, Long.MAX_VALUE).let { ManagedServer.charge(id, it, it) }
        app.click("account-back-to-talk")
        // verified and not checking means the readiness check has finished; not ready means it saw
        // the empty balance.
        app.await("no minutes") { app.vm.hostedReadiness.run { verified && !checking && !ready } }

        app.click("talk-start")
        app.awaitTag("guest-check-again")
        // Free minutes shorter than the session, with purchased minutes beside them.
        ManagedServer.credit(id, 5 * 60_000L)
        ManagedServer.credit(id, 60 * 60_000L, 4_990_000_000L)
        app.click("guest-check-again")
        // Waits for the text "5:00 left", which matches the 300_000 ms free credit.
        app.await("the balance on the sheet") { app.compose.onAllNodesWithText("5:00 left").fetchSemanticsNodes().isNotEmpty() }
        app.awaitTag("guest-continue")
        app.click("guest-continue")
        app.await("listening") { app.vm.state == "listening" }
        // The notice is the string resource for free minutes being used first.
        assertEquals(app.compose.activity.getString(R.string.notice_free_minutes_first), app.vm.notice)
        // single fails unless exactly one stub lease belongs to this account.
        val lease = HostedRoutes.leases(ManagedServer).values.single { it.accountID == id }
        // The balance is read once the lease exists, so the drop measured after the talk comes
        // from this talk.
        val before = ManagedServer.accountByID(id)!!.balanceMilliseconds
        lease.peer.speak("Vamos a Sevilla")
        // Index 10 of "Vamos a Sevilla" is the "v" inside "Sevilla" (counting from 0, "Vamos a "
        // takes 0–7), so the lookup is for that word, as the meaning text shows.
        app.tapCaption("Vamos a Sevilla", 10, reply = "Tell me more about \"Sevilla\".")
        app.await("the meaning") { app.vm.lookupState?.loading == false }
        app.compose.onNodeWithTag("lookup-meaning").assertTextEquals("\"Sevilla\" — as used in \"Vamos a Sevilla\" (1 word).")
        app.click("lookup-close")

        app.click("talk-end")
        // The balance is read only after both the app stopped running and the stub lease is
        // closed.
        app.await("the lease closed") { !app.vm.isRunning && lease.state == "closed" }
        val after = ManagedServer.accountByID(id)!!
        assertTrue(after.balanceMilliseconds < before)
        // Zero reserved milliseconds means the closed lease left no reservation held on the
        // account.
        assertEquals(0L, after.reservedMilliseconds)
        // The account view model must reread its minutes to the stub's balance after the charge.
        app.await("the account's minutes after the talk") { account.state.value.minutes?.availableMilliseconds == after.balanceMilliseconds }

        // Once the free minutes are used up, a talk on purchased minutes alone shows no notice.
        ManagedServer.reserve(id, Long.MAX_VALUE).let { ManagedServer.charge(id, it, it) }
        app.click("talk-start")
        app.await("listening on purchased minutes") { app.vm.state == "listening" }
        // With no free minutes, the start must set no notice at all.
        assertEquals(null, app.vm.notice)
    }
}
