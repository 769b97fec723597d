/*
 * Runs the guest-minute flow for one installation. start asks the service for a grant and
 * publishes it as a GuestMinuteState, and link later moves the grant's minutes to a signed-in
 * member. Both write the shared state flow and the guest session, which start sets and link
 * clears, so link does nothing until start has produced an Available grant. Cancellation is always
 * rethrown, so a cancelled scope stops the work instead of counting as a failure.
 */
package chat.mural.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * This installation's free guest minutes: the grant, its balance, and its link to the account
 * that signs in.
 */
class GuestMinuteController(
    private val service: GuestMinuteService,
    private val installationToken: () -> String,
    private val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow(GuestMinuteState())
    val state: StateFlow<GuestMinuteState> = mutableState.asStateFlow()

    /** The guest session while the grant is READY; null once it is linked or refused. */
    var session: AccountSession? = null
        private set
    private var starting: Job? = null

    /** Asks for this installation's grant; a check already running is not started again. */
    fun start() {
        // Only an active check blocks a new one; a finished or failed job lets start run again.
        if (starting?.isActive == true) return
        mutableState.value = GuestMinuteState(GuestMinuteStatus.CHECKING)
        starting = scope.launch {
            val grant = try {
                service.start(installationToken())
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any other failure becomes a null grant, which maps to RETRY below.
                null
            }
            session = (grant as? GuestGrant.Available)?.session
            mutableState.value = when (grant) {
                is GuestGrant.Available -> GuestMinuteState(GuestMinuteStatus.READY, grant.session.accountID, grant.remainingMilliseconds)
                GuestGrant.SignInRequired -> GuestMinuteState(GuestMinuteStatus.SIGN_IN_REQUIRED)
                GuestGrant.TemporarilyUnavailable -> GuestMinuteState(GuestMinuteStatus.UNAVAILABLE)
                null -> GuestMinuteState(GuestMinuteStatus.RETRY)
            }
        }
    }

    /**
     * Moves the guest minutes to [member] on sign-in. A link that fails is handed to the API to
     * finish later.
     */
    suspend fun link(member: AccountSession) {
        val guest = session ?: return
        // Kept so the LINKING and RETRY states still show the guest's balance.
        val remaining = mutableState.value.remainingMilliseconds
        mutableState.value = GuestMinuteState(GuestMinuteStatus.LINKING, guest.accountID, remaining)
        val result = try {
            service.link(member, guest.accessToken)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed link is deferred instead; only when deferring also fails does the state
            // fall to RETRY, and the guest session stays set so link can be called again.
            try {
                service.deferLink(member, guest.accessToken, guest.accountID)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutableState.value = GuestMinuteState(GuestMinuteStatus.RETRY, guest.accountID, remaining)
                return
            }
        }
        // Cleared for every result that reaches here, so a second link call returns at once.
        session = null
        mutableState.value = when (result) {
            // The minutes now belong to the member's account.
            GuestLinkResult.LINKED -> GuestMinuteState(GuestMinuteStatus.READY, member.accountID, remaining)
            GuestLinkResult.DEFERRED -> GuestMinuteState(GuestMinuteStatus.DEFERRED, member.accountID, remaining)
            // No remaining time is passed, so the state keeps its default for it.
            GuestLinkResult.MEMBER_TRIAL_USED -> GuestMinuteState(GuestMinuteStatus.MEMBER_TRIAL_USED, member.accountID)
        }
    }
}
