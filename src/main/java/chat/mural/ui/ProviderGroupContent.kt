/*
 * Fills a settings column with the conversation provider controls: key status, save or replace and
 * remove rows, links to the key and usage pages, any issue the view model reports, and locally
 * counted usage. Most actions do not act directly. They set the shared MutableState flags passed
 * in, so the visible result depends on whoever observes them. Rows that change the key are passed
 * enabled = !vm.isRunning. The remove row, issue block, hosted switch and usage figures appear
 * only under their conditions, so the row set changes as hasKey, providerIssue and
 * conversationProvider change.
 */
package chat.mural.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.ConversationProvider
import chat.mural.core.UsageSummary

internal class ProviderGroupContent(
    private val vm: MuralViewModel,
    private val keyDialogUseAfterSave: MutableState<Boolean>,
    private val keyDialog: MutableState<Boolean>,
    private val uriHandler: UriHandler,
    private val deleteKey: MutableState<Boolean>,
    private val context: Context,
    private val pendingSource: MutableState<ConversationProvider?>,
    private val sourceDialog: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.ProviderGroupContent() {
        // This row is read-only, with no onClick. Its value switches between the saved and
        // required labels as vm.hasKey changes.
        SettingsRow(
            title = stringResource(R.string.settings_openai_key),
            value = stringResource(
                if (vm.hasKey) R.string.settings_key_saved_short else R.string.settings_key_required
            )
        )
        SettingsDivider()
        // The remembered lambda reads conversationProvider and hasKey when tapped, not when
        // composed, so the cached instance still sees current values. keyDialogUseAfterSave is
        // written before keyDialog, so both change in the same click.
        val openKeys = remember(keyDialogUseAfterSave, vm, keyDialog) {
            {
                // A first key saved for the personal-key provider is put to use right away
                keyDialogUseAfterSave.value =
                    vm.conversationProvider == ConversationProvider.PERSONAL_KEY && !vm.hasKey
                keyDialog.value = true
            }
        }
        SettingsRow(
            title = stringResource(
                if (vm.hasKey) R.string.settings_replace_key else R.string.settings_save_key
            ),
            modifier = Modifier.testTag("settings-key"),
            enabled = !vm.isRunning,
            chevron = true,
            onClick = openKeys
        )
        SettingsDivider()
        val openKeysUrl = remember(uriHandler) {
            { openUrl(uriHandler, "https://platform.openai.com/api-keys") }
        }
        SettingsRow(stringResource(R.string.settings_open_api_keys), onClick = openKeysUrl)
        // Remove is offered only once a key exists, and tapping it only raises deleteKey.
        if (vm.hasKey) {
            SettingsDivider()
            val askRemove = remember(deleteKey) { { deleteKey.value = true } }
            SettingsRow(
                title = stringResource(R.string.settings_remove_key),
                enabled = !vm.isRunning,
                color = MuralColors.red,
                onClick = askRemove
            )
        }
        // A null providerIssue hides both the message and the hosted switch. issueLabel turns the
        // issue into text using the context.
        vm.providerIssue?.let { issue ->
            SettingsDivider()
            Text(
                issueLabel(issue, context),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .padding(16.dp)
                    .testTag("settings-provider-issue")
            )
            if (vm.conversationProvider == ConversationProvider.PERSONAL_KEY) {
                // The target provider is staged in pendingSource before sourceDialog is raised, so
                // the provider is not switched here. Only HOSTED_MINUTES is offered, and only to
                // personal-key users who have an issue.
                val switchHosted = remember(pendingSource, sourceDialog) {
                    {
                        pendingSource.value = ConversationProvider.HOSTED_MINUTES
                        sourceDialog.value = true
                    }
                }
                SettingsRow(stringResource(R.string.settings_switch_hosted_title), onClick = switchHosted)
            }
        }
        SettingsDivider()
        val openUsage = remember(uriHandler) {
            { openUrl(uriHandler, "https://platform.openai.com/usage") }
        }
        SettingsRow(stringResource(R.string.settings_usage_billing_link), onClick = openUsage)
        if (vm.conversationProvider == ConversationProvider.PERSONAL_KEY) {
            // The summary is not remembered, so it is recomputed from every archived session on
            // each composition of this branch. Hosted users see neither figure.
            val usage = UsageSummary.of(vm.archive.sessions)
            SettingsDivider()
            SettingsRow(
                title = stringResource(R.string.settings_voice_time_label),
                value = usage.voiceTime
            )
            SettingsDivider()
            SettingsRow(
                title = stringResource(R.string.settings_search_calls_label),
                value = usage.searchCalls.toString()
            )
            // The note closes the personal-key block, so it appears only together with the two
            // usage rows above.
            Text(
                stringResource(R.string.settings_recorded_here),
                style = MaterialTheme.typography.bodySmall,
                color = MuralColors.secondary,
                modifier = Modifier.padding(16.dp)
            )
        }
    }
}
