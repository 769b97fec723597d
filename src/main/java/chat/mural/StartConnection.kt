/*
 * Picks the live session provider for a conversation and connects the transport with it. A
 * personal key uses the api directly. Hosted minutes first check that the signed-in account is
 * still the one that started, and any one that continues, the conversation, then record the
 * session as hosted before connecting. After any failure hosted sessions are reconciled;
 * cancellation is rethrown, while other errors are reported only if this session is still the
 * current running one.
 */
package chat.mural

import chat.mural.core.ConversationProvider
import chat.mural.core.LanguageModule
import chat.mural.network.HostedFailure
import chat.mural.network.LiveSessionProvider

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

internal suspend fun MuralViewModel.startConnection(
    choice: ConversationProvider,
    startingOwnerID: String?,
    continuingOwner: String?,
    id: String,
    instructions: String,
    history: JsonArray,
    module: LanguageModule,
) {
    try {
        val provider: LiveSessionProvider
        if (choice == ConversationProvider.PERSONAL_KEY) {
            provider = api
        } else {
            val owner = requireHostedOwner()
            if (selectedAccount.busy || owner.accountID != startingOwnerID || (continuingOwner != null && continuingOwner != owner.accountID)) {
                throw HostedFailure.SignInRequired
            }
            val client = hostedClient(owner.accountID)
            val entry = cachedHostedBalance
            // The cached balance is used only when it was fetched for this same owner; otherwise
            // it is null.
            val balance = if (entry?.first == owner) entry.second else null
            freeBoundaryOwnerID = null
            hostedSessionIDs = hostedSessionIDs + id
            pendingHostedOwnerID = owner.accountID
            withContext(NonCancellable) { providerStore.markHosted(id, owner.accountID) }
            provider = HostedLiveSessionProvider(client, this@startConnection, owner, id, balance)
        }
        transport.connect(provider, instructions, history, module.locale)
    } catch (error: CancellationException) {
        if (choice == ConversationProvider.HOSTED_MINUTES) reconcileHostedSessions()
        throw error
    } catch (error: Exception) {
        if (session?.id == id && isRunning) fail(error, R.string.error_voice_connect_failed)
        if (choice == ConversationProvider.HOSTED_MINUTES) reconcileHostedSessions()
    }
}
