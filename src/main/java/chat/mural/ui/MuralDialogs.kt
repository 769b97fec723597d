package chat.mural.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.GuestMinuteState
import chat.mural.core.GuestMinuteStatus
import chat.mural.core.MinuteBalanceTime

/** The address account deletion and report support requests go to. */
internal const val SUPPORT_EMAIL = "help@company.example"

/** Asks for AI consent before anything is sent to an AI service. */
@Composable
fun AIConsentDialog(accept: () -> Unit, decline: () -> Unit) {
    AlertDialog(
        onDismissRequest = decline,
        modifier = Modifier.testTag("consent-dialog"),
        title = { Text(stringResource(R.string.consent_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.consent_ai_summary))
                Text(stringResource(R.string.consent_local_storage_note), color = MuralColors.secondary)
                Text(stringResource(R.string.consent_adult_confirmation), color = MuralColors.secondary)
            }
        },
        confirmButton = {
            MuralTextButton(accept, Modifier.testTag("consent-accept")) { Text(stringResource(R.string.consent_agree_button)) }
        },
        dismissButton = {
            MuralTextButton(decline, Modifier.testTag("consent-decline")) { Text(stringResource(R.string.consent_decline_button)) }
        },
    )
}

/** Deletion through support, for accounts the app cannot delete itself. */
@Composable
fun AccountDeletionSupportDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    val openFailed = stringResource(R.string.account_deletion_open_failed)
    val copied = stringResource(R.string.account_deletion_email_copied)
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("account-deletion-support-dialog"),
        title = { Text(stringResource(R.string.account_request_deletion)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.account_deletion_support_detail))
                Text(stringResource(R.string.account_deletion_draft_detail), color = MuralColors.secondary)
                Text(SUPPORT_EMAIL)
                MuralTextButton({
                    clipboard.setText(AnnotatedString(SUPPORT_EMAIL))
                    Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
                }, Modifier.testTag("account-deletion-copy")) { Text(stringResource(R.string.account_deletion_copy_email)) }
            }
        },
        confirmButton = {
            MuralTextButton({
                runCatching { uriHandler.openUri("mailto:$SUPPORT_EMAIL") }
                    .onFailure { Toast.makeText(context, openFailed, Toast.LENGTH_SHORT).show() }
            }, Modifier.testTag("account-deletion-email")) { Text(stringResource(R.string.account_deletion_email)) }
        },
        dismissButton = { MuralTextButton(onDismiss) { Text(stringResource(R.string.common_close)) } },
    )
}

/**
 * Minute access for a signed-in learner: the guest minutes' state, the way to talk when hosted
 * minutes are ready, and otherwise the ways to get more time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuestMinutesSheet(
    state: GuestMinuteState,
    signedIn: Boolean,
    busy: Boolean,
    hostedReady: Boolean,
    availableMilliseconds: Long?,
    onRecord: () -> Unit,
    onSignIn: (() -> Unit)?,
    onBuyMinutes: (() -> Unit)?,
    onRefreshMinutes: () -> Unit,
    onDevelopmentSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val checking = busy || state.status == GuestMinuteStatus.CHECKING || state.status == GuestMinuteStatus.LINKING
    val (title, detail) = when {
        checking -> R.string.guest_checking_title to R.string.guest_checking_detail
        hostedReady -> R.string.guest_ready_title to R.string.guest_ready_detail
        !signedIn -> R.string.guest_sign_in_title to R.string.guest_sign_in_detail
        state.status == GuestMinuteStatus.RETRY -> R.string.guest_retry_title to R.string.guest_retry_detail
        state.status == GuestMinuteStatus.UNAVAILABLE -> R.string.guest_unavailable_title to R.string.guest_unavailable_detail
        state.status == GuestMinuteStatus.DEFERRED -> R.string.guest_link_title to R.string.guest_link_detail
        else -> R.string.guest_more_title to R.string.guest_more_detail
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 28.dp).padding(bottom = 28.dp).testTag("guest-minutes-sheet"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(detail), color = MuralColors.secondary)
            availableMilliseconds?.takeIf { it > 0 }?.let { remaining ->
                val seconds = MinuteBalanceTime.roundedSeconds(remaining)
                Text(
                    stringResource(R.string.account_time_remaining_format, "%d:%02d".format(seconds / 60, seconds % 60)),
                    Modifier.testTag("guest-minutes-remaining"),
                )
            }
            if (state.status == GuestMinuteStatus.MEMBER_TRIAL_USED) {
                Text(stringResource(R.string.guest_member_trial_used), color = MuralColors.secondary)
            }
            if (checking) {
                CircularProgressIndicator(Modifier.size(22.dp), color = MuralColors.ink, strokeWidth = 2.dp)
            } else if (hostedReady) {
                Button(
                    onClick = onRecord,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("guest-continue"),
                    colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
                ) {
                    Text(stringResource(R.string.guest_continue))
                }
            } else {
                if (!signedIn && onSignIn != null) {
                    Button(
                        onClick = onSignIn,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("guest-sign-in"),
                        colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
                    ) {
                        Text(stringResource(R.string.guest_sign_in))
                    }
                }
                if (onBuyMinutes != null) {
                    Button(
                        onClick = onBuyMinutes,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("guest-buy-minutes"),
                        colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
                    ) {
                        Text(stringResource(R.string.guest_buy_included_minutes))
                    }
                } else {
                    Text(stringResource(R.string.guest_purchases_soon), color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall)
                }
                MuralTextButton(onDevelopmentSettings, Modifier.testTag("guest-personal-key")) { Text(stringResource(R.string.guest_personal_key)) }
                MuralTextButton(onRefreshMinutes, Modifier.testTag("guest-check-again")) { Text(stringResource(R.string.guest_check_again)) }
            }
        }
    }
}
