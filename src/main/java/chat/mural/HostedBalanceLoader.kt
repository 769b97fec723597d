/*
 * Fetches the hosted minute balance for one account session through the view model.
 */
package chat.mural

import chat.mural.core.AccountSession
import chat.mural.core.MinuteBalance

internal class HostedBalanceLoader(
    private val model: MuralViewModel,
    private val owner: AccountSession,
) {
    suspend fun load(): MinuteBalance = model.hostedBalance(owner)
}
