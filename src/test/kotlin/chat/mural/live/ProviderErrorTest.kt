package chat.mural.live

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.accounts.await
import chat.mural.core.ProviderIssue
import chat.mural.network.HelperPurpose
import chat.mural.network.HostedAPIClient
import chat.mural.network.HostedFailure
import chat.mural.network.LiveSessionRequest
import chat.mural.network.ManagedAccountClient
import chat.mural.stubs.HostedRoutes
import chat.mural.stubs.ManagedServer
import chat.mural.stubs.Stubs
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The providers' failures as the app sees them. */
@RunWith(RobolectricTestRunner::class)
class ProviderErrorTest {
    @Before fun start() = Stubs.start()

    @Test fun refusedPersonalKeyLeadsToKeySetup() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        val vm = MuralViewModel(application)
        await("history") { !vm.loadingHistory }
        vm.saveKey("sk-not-the-stand-ins-key", use = true)
        vm.currentTopic("Berlin")
        await("the refusal") { vm.error != null && !vm.findingTopic }
        assertEquals(ProviderIssue.KEY, vm.providerIssue)
        assertEquals(application.getString(R.string.error_http_401), vm.error)
        assertTrue(vm.errorNeedsKeySetup)
    }

    @Test fun hostedHelperRefusalsKeepStatusCodeAndRetryAdvice() {
        val session = runBlocking { ManagedAccountClient(ManagedServer.origin).email("${UUID.randomUUID()}@example.com", "hosted-password", null).session }
        ManagedServer.credit(session.accountID, 60_000)
        val client = HostedAPIClient(session.accountID) { session }
        val lease = runBlocking { client.createLiveSession(LiveSessionRequest("v=0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n", "de")).lease as HostedAPIClient.HostedLease }
        HostedRoutes.leases(ManagedServer).getValue(lease.sessionID).helperSpacingMilliseconds = 60_000
        fun failure(purpose: HelperPurpose, onText: ((String) -> Unit)?, accountID: String = session.accountID) =
            runCatching { runBlocking { client.helper(accountID, lease.sessionID, "", "Haus", null, false, purpose, onText) } }.exceptionOrNull()
        fun http(error: Throwable?) = (error as HostedFailure.Http).let { listOf(it.status, it.code, it.retryable, it.retryAfterMilliseconds) }
        assertEquals(null, failure(HelperPurpose.MEANING, {}))
        assertEquals(listOf(429, "helper_session_limit", true, 60_000L), http(failure(HelperPurpose.HELP, null)))
        runBlocking { lease.requestClose() }
        assertEquals(listOf(409, "helper_session_window_closed", false, null), http(failure(HelperPurpose.MEANING, {})))
        assertEquals(HostedFailure.SignInRequired, failure(HelperPurpose.HELP, null, "another"))
    }
}
