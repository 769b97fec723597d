/*
 * Bundles the reset challenge, busy and error flags, code, password and address states and two
 * callbacks into a no-argument function object that a button can call directly.
 */
package chat.mural.ui

import androidx.compose.runtime.MutableState
import chat.mural.core.EmailPasswordResetChallenge
import kotlinx.coroutines.CoroutineScope

internal class ConfirmCodeAction(
    private val scope: CoroutineScope,
    private val challenge: MutableState<EmailPasswordResetChallenge?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<Int?>,
    private val onConfirm: suspend (EmailPasswordResetChallenge, String, String) -> Unit,
    private val onComplete: (String) -> Unit,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val address: MutableState<String>,
) : () -> Unit {
    /**
     * Hands over the MutableState holders themselves, not their values, so confirm works with
     * whatever they hold when the action fires.
     */
    override fun invoke() {
        confirm(scope, challenge, busy, error, onConfirm, onComplete, code, password, address)
    }
}
