/*
 * Wraps an optional account view model as a suspend function that requests a password-reset
 * challenge for an address, passing the stored interface locale.
 */
package chat.mural.ui

import chat.mural.AccountViewModel
import chat.mural.core.AccountFailure
import chat.mural.core.EmailPasswordResetChallenge

internal class RequestPasswordReset(
    private val account: AccountViewModel?,
    private val accountInterfaceLocale: String,
) : suspend (String) -> EmailPasswordResetChallenge {
    /**
     * A missing account and a null result both throw AccountFailure.Unavailable, so callers get
     * either a challenge or an exception.
     */
    override suspend fun invoke(address: String): EmailPasswordResetChallenge =
        (account ?: throw AccountFailure.Unavailable).requestPasswordReset(address, accountInterfaceLocale)
            ?: throw AccountFailure.Unavailable
}
