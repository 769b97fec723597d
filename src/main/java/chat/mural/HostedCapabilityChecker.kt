/*
 * Reports whether the hosted client for the session's account says it is available.
 */
package chat.mural

import chat.mural.core.AccountSession

internal class HostedCapabilityChecker(
    private val model: MuralViewModel,
    private val owner: AccountSession,
) {
    suspend fun check(): Boolean = model.hostedClient(owner.accountID).available()
}
