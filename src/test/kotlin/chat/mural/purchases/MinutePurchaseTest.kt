package chat.mural.purchases

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import chat.mural.MinutePurchaseViewModel
import chat.mural.core.AccountSession
import chat.mural.core.AccountState
import chat.mural.network.AccountSessionStore
import chat.mural.stubs.ManagedServer
import chat.mural.stubs.Stubs
import chat.mural.ui.MinutePurchaseOutcome
import com.android.billingclient.api.BillingStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The store lists the stand-in's packs; unpaid flows cancel; only purchases the test sets are pending or credited. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MinutePurchaseTest {
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun purchases() {
        Stubs.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val account = synchronized(ManagedServer) { ManagedServer.Account(ManagedServer.newID(), guest = false).also { ManagedServer.accounts[it.id] = it } }
        val issued = synchronized(ManagedServer) { ManagedServer.issue(account) }
        runBlocking { AccountSessionStore(app).save(AccountSession(account.id, issued["accessToken"]!!.jsonPrimitive.content, null, System.currentTimeMillis() + 3_600_000)) }
        val vm = MinutePurchaseViewModel(app)
        vm.accountChanged(AccountState(accountID = account.id))
        vm.attach(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        val state = { vm.state.value }

        vm.refresh()
        until { state().offers.size == 2 && !state().loading }
        vm.launch("minutes_60")
        until { state().outcome == MinutePurchaseOutcome.CANCELED }

        BillingStandIn.setNextPurchase(pending = true)
        vm.launch("minutes_60")
        until { state().outcome == MinutePurchaseOutcome.PENDING }
        assertEquals(0L, account.paidMilliseconds)

        BillingStandIn.completePending()
        until { state().outcome == MinutePurchaseOutcome.ADDED && state().balance?.readinessMilliseconds == 3_600_000L }
        vm.launch("minutes_60")
        until { state().outcome == MinutePurchaseOutcome.CANCELED }
        assertEquals(3_600_000L, account.paidMilliseconds)
        // The build keeps the store off in the app.
        assertFalse(vm.enabled)
    }
}
