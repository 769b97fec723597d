/*
 * Packages the shared reset-form states and the request callback into a no-argument function
 * object whose call starts sendCode.
 */
package chat.mural.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import chat.mural.core.EmailPasswordResetChallenge
import kotlinx.coroutines.CoroutineScope

internal class SendCodeAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val error: MutableState<Int?>,
    private val onRequest: suspend (String) -> EmailPasswordResetChallenge,
    private val challenge: MutableState<EmailPasswordResetChallenge?>,
    private val resendAt: MutableLongState,
    private val resendSeconds: MutableIntState,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    /**
     * Passes the state holders rather than their current values, so sendCode can read the address
     * and update the challenge, timers and fields.
     */
    override fun invoke() {
        sendCode(scope, busy, address, error, onRequest, challenge, resendAt, resendSeconds, code, password)
    }
}
