/*
 * Renders the body of the account sheet inside a caller's column: a header row with back and done
 * buttons, a scrollable detail column, and, for signed-in users, a pinned button below it. All
 * form state is hoisted, so the composable only reads the values passed in and reports changes
 * through the setter lambdas. The caller must feed updated values back before anything on screen
 * changes. Which sections appear is decided from the AccountState flags, the selected provider and
 * the busy flag. Purchases, sign-in, refresh and email submission go to callbacks, while sign-out,
 * deletion and password reset are only requested by raising flags through their setters.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.AccountNotice
import chat.mural.core.AccountState
import chat.mural.core.ConversationProvider
import kotlin.text.take
import kotlin.text.trim

/**
 * A null onBuyMinutes hides both purchase buttons rather than disabling them. The ColumnScope
 * receiver is needed because the detail column below is given a weight. While busy is true,
 * sign-out, delete, the email form and refresh are left out of the layout entirely, and the other
 * controls are disabled.
 */
@Composable
internal fun ColumnScope.AccountSheetContent(
    state: AccountState,
    provider: ConversationProvider?,
    busy: Boolean,
    memberAlreadyClaimedTrial: Boolean,
    showEmail: Boolean,
    setShowEmail: (Boolean) -> Unit,
    emailAddress: String,
    setEmailAddress: (String) -> Unit,
    emailPassword: String,
    setEmailPassword: (String) -> Unit,
    setShowPasswordReset: (Boolean) -> Unit,
    passwordResetComplete: Boolean,
    setPasswordResetComplete: (Boolean) -> Unit,
    setRequestDeletion: (Boolean) -> Unit,
    setConfirmSignOut: (Boolean) -> Unit,
    setConfirmDelete: (Boolean) -> Unit,
    onSignIn: () -> Unit,
    onDismiss: () -> Unit,
    onBuyMinutes: (() -> Unit)?,
    onRefresh: () -> Unit,
    onEmailSignIn: (String, String) -> Unit,
    onAddEmailPassword: (String) -> Unit,
    onContinue: () -> Unit
) {
    // SpaceBetween with two children keeps Done at the trailing edge; when there is no back
    // button, the weighted spacer takes the leading slot so Done does not move.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The back button exists only for the signed-out email form. Clearing the hoisted password
        // on the way out means a typed password is not shown again when the form is reopened.
        if (!state.signedIn && showEmail) {
            MuralTextButton(onClick = {
                setShowEmail(false)
                setEmailPassword("")
            }, modifier = Modifier.heightIn(min = 48.dp).testTag("account-email-back")) {
                Text(stringResource(R.string.account_email_back))
            }
        } else {
            Spacer(Modifier.weight(1f))
        }
        MuralTextButton(
            onClick = onDismiss,
            modifier = Modifier.heightIn(min = 48.dp).testTag("account-done")
        ) {
            Text(stringResource(R.string.account_done))
        }
    }
    // Switching between the email form and the main sheet starts from the top again.
    val detailScroll = key(showEmail) { rememberScrollState() }
    // weight(1f, fill = false) lets this column shrink and scroll when content is tall, leaving
    // room for the header row and the pinned continue button, but it does not stretch to fill the
    // sheet when content is short.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(detailScroll)
                .padding(horizontal = 28.dp)
                .padding(bottom = 24.dp)
                .testTag("account-sheet"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        if (state.signedIn) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                MuralOrb(animated = false, modifier = Modifier.size(64.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                if (state.signedIn) {
                    Text(
                        stringResource(R.string.account_title),
                        style = MaterialTheme.typography.headlineSmall
                    )
                } else {
                    Text(
                        stringResource(R.string.account_welcome),
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
                // A known email address takes priority; the string resources appear only when
                // state.email is null.
                Text(
                    state.email
                        ?: stringResource(
                            if (state.signedIn) {
                                R.string.account_connected
                            } else {
                                R.string.account_intro
                            }
                        ),
                    color = MuralColors.secondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                    // The when picks the first match, so an account that is both demoAccount and
                    // emailAccount shows demo_account. When neither flag is set, it falls back to
                    // account_connected.
                    if (state.signedIn) {
                        Text(
                            stringResource(
                                when {
                                    state.demoAccount -> R.string.demo_account
                                    state.emailAccount -> R.string.email_signed_in
                                    else -> R.string.account_connected
                                }
                            ),
                            color = MuralColors.secondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // This note is shown to every signed-in user, under the identity row.
            Text(
                stringResource(R.string.account_local_data),
                modifier = Modifier.fillMaxWidth(),
                color = MuralColors.secondary,
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // While the signed-out email form is open, the title switches to email_continue_entry
            // and the intro paragraph is dropped to save space.
            Text(
                stringResource(
                    if (showEmail) R.string.email_continue_entry else R.string.account_welcome
                ),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
            if (!showEmail) {
                Text(
                    stringResource(R.string.account_intro),
                    color = MuralColors.secondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // The purchase control depends on provider: HOSTED_MINUTES gets a card, PERSONAL_KEY gets
        // a plain text button, and a null or any other provider shows neither.
        if (state.signedIn) {
            if (provider == ConversationProvider.HOSTED_MINUTES) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = MuralColors.surface.copy(alpha = 0.94f)
                ) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // A null minutes value means the balance is unknown, so a not-ready
                        // message is shown. The card itself still renders and may be empty if
                        // onBuyMinutes is also null.
                        if (state.minutes == null) {
                            Text(
                                stringResource(R.string.provider_hosted_minutes_not_ready),
                                color = MuralColors.secondary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        if (onBuyMinutes != null) {
                            Button(
                                onClick = onBuyMinutes,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy,
                                colors =
                                    ButtonDefaults.buttonColors(
                                        containerColor = MuralColors.orange,
                                        contentColor = MuralColors.ink
                                    )
                            ) {
                                Text(stringResource(R.string.guest_buy_included_minutes))
                            }
                        }
                    }
                }
            }

            // This button calls the same onBuyMinutes callback and uses the same label as the
            // hosted card, but carries its own test tag.
            if (provider == ConversationProvider.PERSONAL_KEY && onBuyMinutes != null) {
                MuralTextButton(
                    onClick = onBuyMinutes,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("account-check-purchases"),
                    enabled = !busy
                ) {
                    Text(stringResource(R.string.guest_buy_included_minutes))
                }
            }
            // The caller supplies this flag; here it only adds an informational line with no
            // action attached.
            if (memberAlreadyClaimedTrial) {
                Text(
                    stringResource(R.string.guest_member_trial_used),
                    modifier = Modifier.testTag("guest-member-trial-used"),
                    color = MuralColors.secondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else if (!showEmail) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Google sign-in is disabled rather than hidden when it is not available, so the
                // button keeps its place in the layout.
                OutlinedButton(
                    onClick = onSignIn,
                    modifier =
                        Modifier.fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .testTag("account-google"),
                    enabled = !busy && state.googleAvailable,
                    shape = RoundedCornerShape(26.dp),
                    colors =
                        ButtonDefaults.outlinedButtonColors(
                            containerColor = MuralColors.surface,
                            contentColor = MuralColors.ink
                        )
                ) {
                    Text(stringResource(R.string.account_google))
                }
                // The not-ready message waits for providersLoaded, so it does not flash while
                // availability is still unknown. It needs both providers to be unavailable and no
                // operation in progress.
                if (!busy && state.providersLoaded && !state.googleAvailable && !state.emailAvailable) {
                    Text(
                        stringResource(R.string.account_not_ready),
                        color = MuralColors.secondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The email button is visible before providers load but enabled only once
                // emailAvailable is true. For example, with providersLoaded false and
                // emailAvailable false, a disabled placeholder appears. After loading with
                // emailAvailable still false, the button is removed.
                if (!state.providersLoaded || state.emailAvailable) {
                    Button(
                        onClick = {
                            setShowEmail(true)
                            setEmailPassword("")
                        },
                        modifier =
                            Modifier.fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .testTag("account-email-sign-in"),
                        enabled = !busy && state.emailAvailable,
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = MuralColors.orange,
                                contentColor = MuralColors.ink
                            )
                    ) {
                        Text(stringResource(R.string.email_continue))
                    }
                }
            }
        }
        // The spinner sits in the scroll column, so it appears in place of the controls that the
        // busy flag removes.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MuralColors.ink, strokeWidth = 2.dp)
        }
        // Any notice is shown through its textResource mapping, whether or not the user is signed
        // in.
        state.notice?.let { notice ->
            Text(
                stringResource(notice.textResource()),
                modifier = Modifier.testTag("account-notice"),
                color = MuralColors.secondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The deletion-support link is offered only to signed-in users, when the notice is
        // BILLING_UNRESOLVED or APPLE_DELETION and nothing is in progress.
        if (
            !busy &&
                state.signedIn &&
                (
                    state.notice == AccountNotice.BILLING_UNRESOLVED ||
                        state.notice == AccountNotice.APPLE_DELETION
                )
        ) {
            MuralTextButton(
                onClick = { setRequestDeletion(true) },
                modifier = Modifier.testTag("account-deletion-support")
            ) {
                Text(stringResource(R.string.account_request_deletion))
            }
        }
        // Both buttons only raise confirmation flags for the caller; neither signs out nor deletes
        // anything directly.
        if (!busy) {
            if (state.signedIn) {
                MuralTextButton(
                    onClick = { setConfirmSignOut(true) },
                    modifier =
                        Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("account-sign-out")
                ) {
                    Text(stringResource(R.string.account_sign_out))
                }
                MuralTextButton(
                    onClick = { setConfirmDelete(true) },
                    modifier = Modifier.heightIn(min = 48.dp)
                ) {
                    Text(stringResource(R.string.account_delete))
                }
            }
        }
        if (!busy) {
            // Signed-out users can sign in by email; signed-in users with a known address can add a password.
            val showEmailLink =
                (!state.signedIn && state.emailAvailable) ||
                    (state.signedIn && !state.emailSignIn && !state.demoAccount && state.email != null)
            // For signed-out users this condition adds no link of its own; the landing email
            // button opens the form. It only gates the form below. If emailAvailable turns false
            // while the form is open, the form disappears but showEmail stays true.
            if (showEmailLink) {
                if (state.signedIn) {
                    MuralTextButton(
                        onClick = {
                            setShowEmail(true)
                            setEmailPassword("")
                        },
                        modifier = Modifier.testTag("account-email-sign-in"),
                        enabled = !busy
                    ) {
                        Text(stringResource(R.string.email_linked))
                    }
                }
                // Signed-in users add a password to the address already on the account, so only
                // the password field is editable in that mode.
                if (showEmail) {
                    if (state.signedIn) {
                        // showEmailLink already requires a non-null email for signed-in users;
                        // orEmpty only satisfies the nullable type.
                        Text(state.email.orEmpty())
                    } else {
                        OutlinedTextField(
                            value = emailAddress,
                            onValueChange = { setEmailAddress(it.take(254)) },
                            modifier =
                                Modifier.fillMaxWidth()
                                    .testTag("email-address"),
                            enabled = !busy,
                            label = { Text(stringResource(R.string.email_address)) },
                            keyboardOptions =
                                KeyboardOptions(
                                    keyboardType = KeyboardType.Email
                                ),
                            singleLine = true
                        )
                    }
                    OutlinedTextField(
                        value = emailPassword,
                        onValueChange = { setEmailPassword(it.take(128)) },
                        modifier =
                            Modifier.fillMaxWidth()
                                .testTag("email-password"),
                        enabled = !busy,
                        label = { Text(stringResource(R.string.email_password)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions =
                            KeyboardOptions(
                                keyboardType = KeyboardType.Password
                            ),
                        singleLine = true
                    )
                    Text(
                        stringResource(if (state.signedIn) R.string.email_password_hint else R.string.email_continue_hint),
                        color = MuralColors.secondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // After the callback runs, the password is cleared whatever the outcome. The
                    // callback must therefore use the argument it receives, because the hoisted
                    // value is emptied straight after.
                    Button(
                        onClick = {
                            if (state.signedIn) {
                                onAddEmailPassword(emailPassword)
                            } else {
                                onEmailSignIn(emailAddress.trim(), emailPassword)
                            }
                            setEmailPassword("")
                        },
                        modifier = Modifier.fillMaxWidth().testTag("email-submit"),
                        enabled = !busy && (state.signedIn || emailAddress.isNotBlank()) && emailPassword.length in (if (state.signedIn) 8..32 else 1..128),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = MuralColors.orange,
                                contentColor = MuralColors.ink
                            )
                    ) {
                        Text(
                            stringResource(
                                if (state.signedIn) {
                                    R.string.email_add_password
                                } else {
                                    R.string.email_continue
                                }
                            )
                        )
                    }
                    // The reset entry point is offered only when signed out. It clears the typed
                    // password and resets passwordResetComplete, so a message left from an earlier
                    // reset does not show while a new one is under way.
                    if (!state.signedIn) {
                        MuralTextButton(
                            onClick = {
                                setEmailPassword("")
                                setShowPasswordReset(true)
                                setPasswordResetComplete(false)
                            },
                            enabled = !busy,
                            modifier = Modifier.testTag("email-forgot-password")
                        ) {
                            Text(stringResource(R.string.password_forgot))
                        }
                    }
                    // The caller sets this flag; the message stays until the forgot-password
                    // button resets it or the form is closed.
                    if (passwordResetComplete) {
                        Text(
                            stringResource(R.string.password_reset_complete),
                            modifier = Modifier.testTag("password-reset-complete")
                        )
                    }
                }
            }
            // Refresh is offered in any of three cases: a notice is present, providers loaded with
            // neither available, or a signed-in hosted-minutes user has no known balance.
            if (
                state.notice != null ||
                    (state.providersLoaded && !state.googleAvailable && !state.emailAvailable) ||
                    (state.signedIn && provider == ConversationProvider.HOSTED_MINUTES && state.minutes == null)
            ) {
                MuralTextButton(onClick = onRefresh) {
                    Text(stringResource(R.string.account_refresh))
                }
            }
        }
        // The agreement text appears under every signed-out view, including the email form.
        if (!state.signedIn) {
            Text(
                stringResource(R.string.account_agreement),
                modifier = Modifier.fillMaxWidth().testTag("account-agreement"),
                color = MuralColors.secondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // This button is placed outside the scrolling column, so it stays visible below the details.
    // It repeats the column's horizontal and bottom padding so its edges line up with the content
    // above.
    if (state.signedIn) {
        Button(
            onClick = onContinue,
            modifier =
                Modifier.fillMaxWidth()
                    .padding(horizontal = 28.dp)
                    .padding(bottom = 24.dp)
                    .heightIn(min = 52.dp)
                    .testTag("account-back-to-talk"),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = MuralColors.orange,
                    contentColor = MuralColors.ink
                )
        ) {
            Text(stringResource(R.string.account_back_to_talk))
        }
    }
}
