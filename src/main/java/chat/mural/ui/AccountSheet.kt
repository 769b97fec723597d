/*
 * Shows the account state in a modal bottom sheet and owns every dialog flag and email form field
 * that the sheet content reads. The content composable gets the current values and setter lambdas,
 * so all changes come back here. Sign-out confirmation, delete confirmation, the deletion support
 * dialog and the password reset sheet are drawn outside the bottom sheet whenever their flags are
 * set. textResource maps each AccountNotice to the string resource shown for it.
 */
package chat.mural.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.core.AccountFailure
import chat.mural.core.AccountNotice
import chat.mural.core.AccountState
import chat.mural.core.ConversationProvider
import chat.mural.core.EmailPasswordResetChallenge

/**
 * Bottom sheet showing the account state, with sign-out, deletion and
 * email password reset dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSheet(
    state: AccountState,
    onDismiss: () -> Unit,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onDelete: () -> Unit,
    onRefresh: () -> Unit,
    transitionBusy: Boolean = false,
    provider: ConversationProvider? = ConversationProvider.PERSONAL_KEY,
    conversationRunning: Boolean = false,
    onBuyMinutes: (() -> Unit)? = null,
    memberAlreadyClaimedTrial: Boolean = false,
    onEmailSignIn: (String, String) -> Unit = { _, _ -> },
    onAddEmailPassword: (String) -> Unit = {},
    onContinue: () -> Unit = onDismiss,
    onRequestPasswordReset: suspend (String) -> EmailPasswordResetChallenge = { throw AccountFailure.Unavailable },
    onConfirmPasswordReset: suspend (EmailPasswordResetChallenge, String, String) -> Unit = { _, _, _ ->
        throw AccountFailure.Unavailable
    },
) {
    // Both deletion flags are keyed on state.accountID, so switching accounts resets them to
    // false; rememberSaveable keeps them across configuration changes.
    var confirmDelete by rememberSaveable(state.accountID) { mutableStateOf(false) }
    var requestDeletion by rememberSaveable(state.accountID) { mutableStateOf(false) }
    // Saved across configuration changes but not keyed, so a pending sign-out confirmation stays
    // open if the account ID changes.
    var confirmSignOut by rememberSaveable { mutableStateOf(false) }
    // The email form and reset flags use plain remember, so they reset when the activity is
    // recreated and the typed password is never written to saved state.
    var showEmailCredentials by remember { mutableStateOf(false) }
    var emailAddress by remember { mutableStateOf("") }
    var emailPassword by remember { mutableStateOf("") }
    var showPasswordReset by remember { mutableStateOf(false) }
    var passwordResetComplete by remember { mutableStateOf(false) }
    // Keyed on Unit, so onRefresh runs once when the sheet enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { onRefresh() }
    // When email sign-in turns true, the credential form closes and the password is cleared while
    // the address is kept; this also runs on first composition if the flag is already true.
    LaunchedEffect(state.emailSignIn) {
        if (state.emailSignIn) {
            showEmailCredentials = false
            emailPassword = ""
        }
    }
    // Same cleanup on a successful sign-in by any method, so a stale password never stays in
    // memory after sign-in.
    LaunchedEffect(state.signedIn) {
        if (state.signedIn) {
            showEmailCredentials = false
            emailPassword = ""
        }
    }
    // Any one of the three sources being true counts as busy, for example a running conversation
    // alone disables the sign-out and delete confirm buttons below.
    val busy = state.busy || transitionBusy || conversationRunning
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
    ) {
        // The content owns no state of its own here; it reads the values passed in and writes
        // through the setter lambdas.
        AccountSheetContent(
            state = state, onContinue = onContinue, onDismiss = onDismiss,
            showEmail = showEmailCredentials,
            setShowEmail = { showEmailCredentials = it },
            emailPassword = emailPassword,
            setEmailPassword = { emailPassword = it },
            provider = provider, onBuyMinutes = onBuyMinutes,
            memberAlreadyClaimedTrial = memberAlreadyClaimedTrial, busy = busy,
            setRequestDeletion = { requestDeletion = it },
            setConfirmSignOut = { confirmSignOut = it },
            setConfirmDelete = { confirmDelete = it },
            onAddEmailPassword = onAddEmailPassword, onEmailSignIn = onEmailSignIn, onRefresh = onRefresh,
            onSignIn = onSignIn, emailAddress = emailAddress,
            setEmailAddress = { emailAddress = it; emailPassword = "" },
            setShowPasswordReset = { showPasswordReset = it },
            passwordResetComplete = passwordResetComplete,
            setPasswordResetComplete = { passwordResetComplete = it },
        )
    }
    // The reset sheet starts from the address currently typed; on completion it copies the reset
    // address back, clears the password, marks the reset done and closes itself.
    if (showPasswordReset) {
        EmailPasswordResetSheet(
            initialAddress = emailAddress,
            onDismiss = { showPasswordReset = false },
            onRequest = onRequestPasswordReset,
            onConfirm = onConfirmPasswordReset,
            onComplete = { completedEmail -> emailAddress = completedEmail; emailPassword = ""
                passwordResetComplete = true; showPasswordReset = false },
        )
    }

    // The confirm button closes the dialog before calling onSignOut and is disabled while busy,
    // while Cancel stays enabled at all times.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            title = { Text(stringResource(chat.mural.R.string.account_sign_out_title)) },
            text = { Text(stringResource(chat.mural.R.string.account_sign_out_detail)) },
            confirmButton = {
                MuralTextButton({ confirmSignOut = false; onSignOut() }, enabled = !busy) {
                    Text(stringResource(chat.mural.R.string.account_sign_out))
                }
            },
            dismissButton = {
                MuralTextButton({ confirmSignOut = false }) {
                    Text(stringResource(chat.mural.R.string.account_cancel))
                }
            },
        )
    }
    // Offers two routes: immediate deletion through onDelete, or a request through support, which
    // swaps this dialog for the support dialog.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(chat.mural.R.string.account_delete_confirm_title)) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(chat.mural.R.string.account_delete_detail))
                // Clearing confirmDelete first means only the support dialog is shown once
                // requestDeletion is set.
                MuralTextButton({ confirmDelete = false; requestDeletion = true },
                    Modifier.testTag("account-request-deletion")) {
                    Text(stringResource(chat.mural.R.string.account_contact_support_deletion))
                }
            } },
            confirmButton = {
                MuralTextButton({ confirmDelete = false; onDelete() },
                    Modifier.testTag("account-confirm-delete"), !busy) {
                    Text(stringResource(chat.mural.R.string.account_delete))
                }
            },
            dismissButton = { MuralTextButton({ confirmDelete = false }) { Text(stringResource(chat.mural.R.string.account_cancel)) } },
        )
    }
    // The support dialog's dismiss callback just clears the flag that shows it.
    if (requestDeletion) AccountDeletionSupportDialog { requestDeletion = false }
}

@StringRes
internal fun AccountNotice.textResource(): Int = when (this) {
    AccountNotice.UNAVAILABLE -> chat.mural.R.string.account_error_connection
    AccountNotice.SIGN_IN_AGAIN -> chat.mural.R.string.account_error_expired
    AccountNotice.INVALID_RESPONSE -> chat.mural.R.string.account_error_response
    AccountNotice.SECURE_STORAGE -> chat.mural.R.string.account_error_storage
    AccountNotice.GOOGLE -> chat.mural.R.string.account_error_google
    AccountNotice.BILLING_UNRESOLVED -> chat.mural.R.string.account_error_billing
    AccountNotice.APPLE_DELETION -> chat.mural.R.string.account_error_apple
    AccountNotice.SIGNED_OUT_LOCALLY -> chat.mural.R.string.account_signed_out_locally
    AccountNotice.DELETED -> chat.mural.R.string.account_deleted
    AccountNotice.EMAIL_CREDENTIALS -> chat.mural.R.string.email_invalid_credentials
    AccountNotice.EMAIL_ADDRESS -> chat.mural.R.string.email_invalid_address
    AccountNotice.EMAIL_PASSWORD -> chat.mural.R.string.email_password_hint
    AccountNotice.EMAIL_EXISTS -> chat.mural.R.string.email_exists
    AccountNotice.DEMO_CREDENTIALS -> chat.mural.R.string.demo_invalid_credentials
    AccountNotice.RATE_LIMIT -> chat.mural.R.string.demo_rate_limit
    AccountNotice.SAME_ACCOUNT_REQUIRED -> chat.mural.R.string.account_same_account_required
}
