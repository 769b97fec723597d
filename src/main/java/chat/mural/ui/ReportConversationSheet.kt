/*
 * Shows a bottom sheet where a user reports part of a conversation: they edit an excerpt, pick a
 * reason, give consent, and send it as an AIReportSubmission through onSubmit. The caller owns
 * delivery and feeds progress back in as a ReportDelivery value. That value controls the status
 * line, whether inputs are enabled, and whether the sheet shows the form or a thank-you view.
 * Excerpt, reason, consent and report id are saveable local state that resets when initialExcerpt
 * or languageID changes.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import chat.mural.core.AIReportSubmission
import chat.mural.core.MAX_REPORT_EXCERPT
import chat.mural.core.ReportDelivery
import chat.mural.core.ReportReason
import chat.mural.core.boundedReportExcerpt
import chat.mural.core.reportExcerptContainsCredential
import chat.mural.core.validReportExcerpt
import java.util.UUID

/**
 * The send button is enabled only when available is true, delivery is idle or failed, consent is
 * given, a reason is chosen and the excerpt passes validReportExcerpt. The onClick handler checks
 * the same condition again before submitting.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportConversationSheet(
    initialExcerpt: String,
    languageID: String,
    available: Boolean,
    delivery: ReportDelivery,
    onSubmit: (AIReportSubmission) -> Unit,
    onDismiss: () -> Unit,
    uiLanguage: String = "en",
) {
    // Only the primary subtag is compared. "es-MX" and "ES" both give "es" and pick Spanish text,
    // while any other tag, such as "pt-BR", falls back to English.
    val language = uiLanguage.substringBefore('-').lowercase()
    val copy = if (language == "es") ReportCopy.Spanish else ReportCopy.English
    // Keying on initialExcerpt and languageID means that opening the sheet for another excerpt or
    // language throws away the old edits, reason, consent and id. The state still survives
    // configuration changes.
    var excerpt by rememberSaveable(initialExcerpt, languageID) { mutableStateOf(initialExcerpt.boundedReportExcerpt()) }
    var reason by rememberSaveable(initialExcerpt, languageID) { mutableStateOf<ReportReason?>(null) }
    var consent by rememberSaveable(initialExcerpt, languageID) { mutableStateOf(false) }
    // One id stays with one excerpt-and-consent pair. A retry after FAILED reuses it, because only
    // an edit or a key change makes a new one.
    var reportId by rememberSaveable(initialExcerpt, languageID) { mutableStateOf(UUID.randomUUID().toString()) }
    val uriHandler = LocalUriHandler.current
    val checking = delivery == ReportDelivery.CHECKING
    // Checking takes precedence. With available false and delivery CHECKING, the sheet shows the
    // checking spinner, not the unavailable message and support link.
    val unavailable = !checking && (!available || delivery == ReportDelivery.UNAVAILABLE)
    val sending = delivery == ReportDelivery.SENDING
    val sent = delivery == ReportDelivery.SENT
    // The credential scan runs again only when the excerpt text changes, not on every
    // recomposition.
    val containsCredential = remember(excerpt) { excerpt.reportExcerptContainsCredential() }
    val canSend = available && !checking && !unavailable && !sending && !sent &&
        consent && reason != null && excerpt.validReportExcerpt()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MuralColors.cream,
    ) {
        // The column takes 92% of the sheet's height, and imePadding lifts the content above the
        // soft keyboard so the send button stays reachable while typing.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.92f).imePadding().padding(horizontal = 24.dp).testTag("report-sheet"),
        ) {
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (sent) copy.thanks else copy.title, Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                MuralTextButton(onDismiss) { ReportCloseLabel(copy) }
            }
            // After SENT the form is replaced completely, so nothing can be edited or sent again.
            // The header close button and the bottom button both call onDismiss.
            if (sent) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(24.dp), MuralColors.peach) {
                        ReportSuccessContent(copy)
                    }
                    Text(copy.successDetail, color = MuralColors.secondary, style = MaterialTheme.typography.bodyMedium)
                }
                Button(onDismiss, Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(bottom = 16.dp)) {
                    ReportDismissLabel(copy)
                }
            } else {
                // weight(1f) lets this scrolling area take the leftover height, which keeps the
                // send button pinned below it and always visible.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(copy.intro, color = MuralColors.secondary, style = MaterialTheme.typography.bodyMedium)
                    MuralTextField(
                        excerpt, {
                            // Editing the excerpt withdraws consent and starts a new report.
                            excerpt = it.boundedReportExcerpt()
                            // Consent is cleared and a new id is made, so changed text is never
                            // sent under consent or an id given for the old text.
                            consent = false
                            reportId = UUID.randomUUID().toString()
                        }, Modifier.fillMaxWidth().testTag("report-excerpt"),
                        enabled = !sending,
                        label = { ReportExcerptLabel(copy) },
                        placeholder = { ReportExcerptPlaceholder(excerpt) },
                        minLines = 3,
                        maxLines = 6,
                    )
                    // This depends on the original excerpt, not the current one. The notice stays
                    // even after the user shortens or clears the text.
                    if (initialExcerpt.length > MAX_REPORT_EXCERPT) {
                        Text(copy.shortened, color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall)
                    }
                    if (containsCredential) {
                        Text(
                            copy.credential, Modifier.testTag("report-credential-warning")
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            color = MuralColors.red, style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The invalid-text message is suppressed while the credential warning shows
                    // and when the excerpt is blank, so at most one red message appears.
                    if (!containsCredential && excerpt.isNotBlank() && !excerpt.validReportExcerpt()) {
                        Text(copy.invalidText, color = MuralColors.red, style = MaterialTheme.typography.bodyMedium)
                    }
                    Text(copy.reason, style = MaterialTheme.typography.titleSmall)
                    // Only the reason can be changed in here. Consent and reportId are passed in
                    // for display only.
                    Surface(shape = RoundedCornerShape(24.dp), color = Color.White.copy(alpha = 0.8f)) {
                        ReportConsentSurfaceContent(
                            reason = reason,
                            onReasonChange = { reason = it },
                            consent = consent,
                            reportId = reportId,
                            copy = copy,
                            sending = sending,
                        )
                    }
                    Text(copy.disclosure, color = MuralColors.secondary, style = MaterialTheme.typography.bodyMedium)
                    // The whole row is the toggle with a checkbox role, and the Checkbox gets a
                    // null callback. Taps anywhere on the row flip consent, and accessibility
                    // services see one control.
                    Row(
                        Modifier.fillMaxWidth().testTag("report-consent")
                            .toggleable(consent, enabled = !sending, role = Role.Checkbox) { consent = it }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(consent, null, enabled = !sending, colors = CheckboxDefaults.colors(checkedColor = MuralColors.ink))
                        Text(copy.consent, Modifier.padding(start = 10.dp), style = MaterialTheme.typography.bodyMedium)
                    }
                    when {
                        checking -> copy.checking
                        unavailable -> copy.unavailable
                        delivery == ReportDelivery.FAILED -> copy.failure
                        sending -> copy.sending
                        else -> null
                    }?.let { status ->
                        Row(Modifier.testTag("report-status").semantics { liveRegion = LiveRegionMode.Polite }, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (sending || checking) CircularProgressIndicator(Modifier.size(20.dp), color = MuralColors.ink, strokeWidth = 2.dp)
                            Text(status, color = MuralColors.secondary, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    if (unavailable) {
                        // Any exception from openUri, for example when no app handles mailto
                        // links, is caught and ignored instead of crashing the sheet.
                        MuralTextButton({ runCatching { uriHandler.openUri("mailto:$SUPPORT_EMAIL") } }, Modifier.testTag("report-support")) { ReportSupportLabel() }
                    }
                    Spacer(Modifier.height(6.dp))
                }
                Button(
                    onClick = {
                        if (canSend) {
                            // The non-null assertion on reason holds because canSend requires a
                            // chosen reason. The excerpt is trimmed only here, so surrounding
                            // whitespace stays visible in the field but is not sent.
                            onSubmit(AIReportSubmission(reportId, languageID, reason!!.wireValue, excerpt.trim(), "ai-report-v1"))
                        }
                    },
                    enabled = canSend,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 16.dp).heightIn(min = 56.dp).testTag("report-send"),
                ) {
                    // The label follows the delivery state, so the button text can change during
                    // sending even though the button is disabled.
                    ReportSendLabel(delivery, copy)
                }
            }
        }
    }
}
