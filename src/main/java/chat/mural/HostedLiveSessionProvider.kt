/*
 * Wraps a hosted client as a live session provider that caps each request at the user's session
 * length and, once a lease is granted, records it on the view model. The lease bookkeeping runs on
 * the main thread under NonCancellable, so the free-minutes notice, the binding of session id to
 * account and any immediate teardown still happen if the caller is cancelled. A stale result,
 * where the view model has moved to another session or left the connecting state, is bound and
 * then ended at once so reconciliation can close it.
 */
package chat.mural

import android.app.Application
import chat.mural.core.AccountSession
import chat.mural.core.MinuteBalance
import chat.mural.network.HostedAPIClient
import chat.mural.network.HostedFailure
import chat.mural.network.LiveSessionConnection
import chat.mural.network.LiveSessionProvider
import chat.mural.network.LiveSessionRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class HostedLiveSessionProvider(
    private val hosted: HostedAPIClient,
    private val viewModel: MuralViewModel,
    private val owner: AccountSession,
    private val id: String,
    private val balance: MinuteBalance?,
) : LiveSessionProvider {
    override suspend fun createLiveSession(request: LiveSessionRequest): LiveSessionConnection {
        // With 10 session minutes this requests 600000 ms, whatever duration the caller asked for.
        val boundedRequest = request.copy(durationMillis = viewModel.archive.preferences.sessionMinutes * 60_000L)
        val connection = hosted.createLiveSession(boundedRequest)
        // A lease of any other type is reported as an invalid response, and nothing is bound.
        val lease = connection.lease as? HostedAPIClient.HostedLease ?: throw HostedFailure.InvalidResponse
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            val pair = balance?.paid
            // An unpaid lease shorter than a full session while paid minutes are available
            // means the free minutes are being used up first.
            val boundary =
                !lease.paid && balance != null && pair != null && pair.available &&
                    lease.reservedMilliseconds in 1..<(viewModel.archive.preferences.sessionMinutes * 60_000L)
            viewModel.freeBoundaryOwnerID = if (boundary) owner.accountID else null
            if (viewModel.freeBoundaryOwnerID != null) {
                viewModel.setNotice(viewModel.getApplication<Application>().getString(R.string.notice_free_minutes_first))
            }
            viewModel.hostedBindings.bind(id, owner.accountID, viewModel.binding(lease))
            if (viewModel.session?.id != id || viewModel.state != "connecting") {
                viewModel.hostedBindings.ended(id)
                viewModel.reconcileHostedSessions()
            }
        }
        return connection
    }
}
