/*
 * Wraps an optional account view model as a suspend function that confirms a password reset from a
 * challenge, code and new password.
 */
package chat.mural.ui

import chat.mural.AccountViewModel
import chat.mural.core.AccountFailure
import chat.mural.core.EmailPasswordResetChallenge

internal class ConfirmPasswordReset(private val account: AccountViewModel?) : suspend (
    EmailPasswordResetChallenge,
    String,
    String,
) -> Unit {
    override suspend fun invoke(
        challenge: EmailPasswordResetChallenge,
        code: String,
        newPassword: String,
    ) {
        (account ?: throw AccountFailure.Unavailable).confirmPasswordReset(challenge, code, newPassword)
    }
}
