/*
 * Runs a two-step email password reset inside a modal bottom sheet: the user first submits an
 * address to get a challenge, then enters the six-digit code and a new password. The composable
 * keeps all form state in remembered holders and passes those holders to the action objects, which
 * reach the top-level sendCode and confirm functions. These functions launch the suspend callbacks
 * on the sheet's coroutine scope and write results back into the same holders, which triggers
 * recomposition. A non-null challenge switches the sheet from the address step to the code step.
 * Failures become string resource ids through passwordResetError.
 */
package chat.mural.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.AccountFailure
import chat.mural.core.EmailPasswordResetChallenge
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmailPasswordResetSheet(
    initialAddress: String,
    onDismiss: () -> Unit,
    onRequest: suspend (String) -> EmailPasswordResetChallenge,
    onConfirm: suspend (EmailPasswordResetChallenge, String, String) -> Unit,
    onComplete: (String) -> Unit,
) {
    // The holders go to the code actions; the delegates below read and write the same values.
    val addressState = remember { mutableStateOf(initialAddress.trim()) }
    // Null means the address step is shown; a non-null value holds the challenge that confirm
    // sends back with the code.
    val challengeState = remember { mutableStateOf<EmailPasswordResetChallenge?>(null) }
    val codeState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    // Holds a string resource id rather than message text, so the message is resolved in the
    // current locale when shown.
    val errorState = remember { mutableStateOf<Int?>(null) }
    // An elapsedRealtime timestamp in milliseconds, which is not moved by wall-clock changes; 0
    // means no cooldown, because elapsedRealtime is always past it.
    val resendAtState = remember { mutableLongStateOf(0L) }
    val resendSecondsState = remember { mutableIntStateOf(0) }
    var address by addressState
    var challenge by challengeState
    var code by codeState
    var password by passwordState
    val busy by busyState
    var error by errorState
    val resendAt by resendAtState
    var resendSeconds by resendSecondsState
    val scope = rememberCoroutineScope()
    // Counts down the seconds until another code may be requested.
    LaunchedEffect(resendAt) {
        do {
            // Rounds the remaining time up to whole seconds and recomputes it from the clock on
            // each pass, so delay drift does not accumulate. For example, 30500 ms left gives
            // (30500 + 999) / 1000 = 31, 1 ms gives 1, and a past deadline is clamped to 0.
            resendSeconds = ((resendAt - SystemClock.elapsedRealtime() + 999).coerceAtLeast(0) / 1000).toInt()
            if (resendSeconds > 0) delay(1_000)
        } while (resendSeconds > 0)
    }

    val sendCode = SendCodeAction(scope, busyState, addressState, errorState, onRequest, challengeState, resendAtState, resendSecondsState, codeState, passwordState)
    val resendCode = ResendCodeAction(scope, busyState, addressState, errorState, onRequest, challengeState, resendAtState, resendSecondsState, codeState, passwordState)
    val confirm = ConfirmCodeAction(scope, challengeState, busyState, errorState, onConfirm, onComplete, codeState, passwordState, addressState)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.End) {
            MuralTextButton(
                onClick = onDismiss,
                modifier = Modifier.heightIn(min = 48.dp).testTag("password-reset-cancel"),
            ) {
                Text(stringResource(R.string.cancel))
            }
        }
        // weight with fill = false lets the column shrink below the sheet's space and scroll when
        // the keyboard or a small screen leaves too little room.
        Column(
            Modifier.fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(stringResource(R.string.password_reset_title), style = MaterialTheme.typography.headlineSmall)
            // Only one step renders at a time; sendCode and the change-email button are what move
            // between them.
            if (challenge == null) {
                OutlinedTextField(
                    value = address,
                    onValueChange = { address = it.take(254) },
                    modifier = Modifier.fillMaxWidth().testTag("password-reset-email"),
                    enabled = !busy,
                    label = { Text(stringResource(R.string.email_address_label)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                Button(
                    onClick = sendCode,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("password-reset-send"),
                    enabled = !busy && address.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
                ) {
                    Text(stringResource(R.string.password_reset_send))
                }
            } else {
                Text(stringResource(R.string.password_reset_sent), style = MaterialTheme.typography.bodyMedium)
                Text(address)
                OutlinedTextField(
                    value = code,
                    onValueChange = { value -> code = value.filter { it in '0'..'9' }.take(6) },
                    modifier = Modifier.fillMaxWidth().testTag("password-reset-code"),
                    enabled = !busy,
                    label = { Text(stringResource(R.string.password_reset_code)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it.take(128) },
                    modifier = Modifier.fillMaxWidth().testTag("password-reset-password"),
                    enabled = !busy,
                    label = { Text(stringResource(R.string.password_reset_new_password)) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                Text(stringResource(R.string.email_password_hint), style = MaterialTheme.typography.bodySmall)
                Button(
                    onClick = confirm,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("password-reset-confirm"),
                    enabled = !busy && code.length == 6 && password.length in 8..32,
                    colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
                ) {
                    Text(stringResource(R.string.password_reset_confirm))
                }
                MuralTextButton(
                    onClick = resendCode,
                    modifier = Modifier.testTag("password-reset-resend"),
                    enabled = !busy && resendSeconds == 0,
                ) {
                    // Gets the holder itself, not its value.
                    ResendLabel(resendSecondsState)
                }
                MuralTextButton(
                    onClick = { challenge = null; code = ""; password = ""; error = null },
                    modifier = Modifier.testTag("password-reset-change-email"),
                    enabled = !busy,
                ) {
                    Text(stringResource(R.string.password_reset_change_email))
                }
            }
            Text(stringResource(R.string.password_reset_google), style = MaterialTheme.typography.bodySmall, color = MuralColors.secondary)
            if (busy) CircularProgressIndicator(Modifier.size(22.dp).testTag("password-reset-busy"), strokeWidth = 2.dp, color = MuralColors.ink)
            error?.let { Text(stringResource(it), color = MuralColors.red, modifier = Modifier.testTag("password-reset-error")) }
        }
    }
}

/**
 * Requests a code for the trimmed address over the sheet's state holders. SendCodeAction and
 * ResendCodeAction both call it.
 */
internal fun sendCode(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    addressState: MutableState<String>,
    errorState: MutableState<Int?>,
    onRequest: suspend (String) -> EmailPasswordResetChallenge,
    challengeState: MutableState<EmailPasswordResetChallenge?>,
    resendAtState: MutableLongState,
    resendSecondsState: MutableIntState,
    codeState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    var busy by busyState
    var address by addressState
    var error by errorState
    var challenge by challengeState
    var resendAt by resendAtState
    var resendSeconds by resendSecondsState
    var code by codeState
    var password by passwordState
    // Drops taps that arrive while a request is in flight, so only one onRequest runs at a time.
    if (busy) return
    // Writes the trimmed address back so the address shown in the code step matches what was
    // requested and what confirm later hands to onComplete.
    address = address.trim()
    busy = true
    error = null
    scope.launch {
        try {
            val result = onRequest(address)
            // Stops here if the scope was cancelled during the request, such as when the sheet
            // left composition, so no state is written afterward.
            currentCoroutineContext().ensureActive()
            challenge = result
            // The deadline is now plus the server's cooldown; 60 seconds gives now + 60000 ms.
            // Setting resendAt restarts the countdown effect.
            resendAt = SystemClock.elapsedRealtime() + challenge!!.resendAfterSeconds * 1_000L
            // Set at once so the resend button is disabled before the effect makes its first pass.
            resendSeconds = challenge!!.resendAfterSeconds
            // Clears the code and password so input entered for an earlier challenge is not
            // carried into this one.
            code = ""
            password = ""
        } catch (failure: CancellationException) {
            // Rethrown so cancellation is not reported as a connection error; finally still clears
            // busy.
            throw failure
        } catch (failure: Exception) {
            error = passwordResetError(failure)
        } finally {
            // Runs on success, failure and cancellation, which re-enables the inputs in every
            // case.
            busy = false
        }
    }
}

/** Confirms the code and new password over the sheet's state holders; ConfirmCodeAction calls it. */
internal fun confirm(
    scope: CoroutineScope,
    challengeState: MutableState<EmailPasswordResetChallenge?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<Int?>,
    onConfirm: suspend (EmailPasswordResetChallenge, String, String) -> Unit,
    onComplete: (String) -> Unit,
    codeState: MutableState<String>,
    passwordState: MutableState<String>,
    addressState: MutableState<String>,
) {
    val challenge by challengeState
    var busy by busyState
    var error by errorState
    var code by codeState
    var password by passwordState
    val address by addressState
    // Captures the challenge before launching, so the request uses the challenge in effect when
    // the button was pressed; without a challenge there is nothing to confirm.
    val current = challenge ?: return
    if (busy) return
    busy = true
    error = null
    scope.launch {
        try {
            // code and password are read as the coroutine starts; their fields are disabled while
            // busy, so they cannot change in between.
            onConfirm(current, code, password)
            // Skips clearing fields and calling onComplete if the scope was cancelled while
            // onConfirm ran.
            currentCoroutineContext().ensureActive()
            code = ""
            password = ""
            // Clears the secrets first, then reports success with the trimmed address that was
            // used for the request.
            onComplete(address)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // The typed code and password are kept on failure so the user can correct them and
            // retry.
            error = passwordResetError(failure)
        } finally {
            busy = false
        }
    }
}

/**
 * Maps the code of an AccountFailure.Http to a message resource. Any other exception type yields
 * null through the safe cast, and that case, like an unrecognized code, falls to the
 * connection-error message.
 */
private fun passwordResetError(failure: Exception): Int = when ((failure as? AccountFailure.Http)?.code) {
    "password_reset_unavailable" -> R.string.password_reset_unavailable
    "invalid_reset_code" -> R.string.password_reset_invalid_code
    "password_reset_rate_limit" -> R.string.password_reset_rate_limit
    "invalid_email" -> R.string.email_invalid_address
    "invalid_password" -> R.string.email_password_hint
    "invalid_request" -> R.string.password_reset_code_hint
    "rate_limit" -> R.string.demo_rate_limit
    else -> R.string.account_error_connection
}
