package chat.mural.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import chat.mural.AccountViewModel
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.AccountState
import chat.mural.core.ConversationProvider
import chat.mural.core.LanguageRegistry
import chat.mural.core.MeaningLanguages
import chat.mural.core.SessionRecord
import chat.mural.core.Speaker

/** The notice files in the app's assets, in the order the notices dialog shows them. */
internal val NOTICE_FILES = listOf("AndroidX.txt", "Kotlin.txt", "OkHttp.txt", "WebRTC.txt", "Nunito.txt")

/** One paragraph of the notices; a heading is a notice file's name. */
data class NoticeBlock(val text: String, val isHeading: Boolean)

/** The session limits offered, in minutes. */
private val SESSION_LIMITS = listOf(5, 10, 15, 20, 30)

/** The index of the advanced group in the settings list, where focusAdvanced scrolls to. */
private const val ADVANCED_ITEM = 3

/** The settings sheet's content, for the settings ModalBottomSheet. */
internal fun muralAppSheetContent(
    vm: MuralViewModel,
    onExport: () -> Unit,
    onImport: () -> Unit,
    showConsent: MutableState<Boolean>,
    account: AccountViewModel?,
    showAccount: MutableState<Boolean>,
    accountState: AccountState?,
    showSettings: MutableState<Boolean>,
    focusAdvanced: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    SettingsSheet(vm, onExport, onImport, showConsent, account, showAccount, accountState, showSettings, focusAdvanced)
}

@Composable
private fun SettingsSheet(
    vm: MuralViewModel,
    onExport: () -> Unit,
    onImport: () -> Unit,
    showConsent: MutableState<Boolean>,
    account: AccountViewModel?,
    showAccount: MutableState<Boolean>,
    accountState: AccountState?,
    showSettings: MutableState<Boolean>,
    focusAdvanced: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val prefs = vm.archive.preferences
    val keyDialog = rememberSaveable { mutableStateOf(false) }
    val keyDialogUseAfterSave = rememberSaveable { mutableStateOf(false) }
    val deleteKey = rememberSaveable { mutableStateOf(false) }
    val pendingSource = remember { mutableStateOf<ConversationProvider?>(null) }
    val sourceDialog = remember { mutableStateOf(false) }
    val historyState = rememberSaveable { mutableStateOf(false) }
    val deleteAllState = rememberSaveable { mutableStateOf(false) }
    var showNotices by rememberSaveable { mutableStateOf(false) }
    var revokeConsent by rememberSaveable { mutableStateOf(false) }
    var languagesOpen by rememberSaveable { mutableStateOf(false) }
    var meaningsOpen by rememberSaveable { mutableStateOf(false) }
    var interests by rememberSaveable(prefs.interests) { mutableStateOf(prefs.interests) }
    val providerGroup = remember(vm, uriHandler, context) {
        ProviderGroupContent(vm, keyDialogUseAfterSave, keyDialog, uriHandler, deleteKey, context, pendingSource, sourceDialog)
    }
    val backupItem = remember(vm, onExport, onImport) { BackupItem(vm, onExport, onImport, historyState, deleteAllState) }
    val listState = rememberLazyListState()
    // Opened from the Talk tab's provider issue, the sheet starts at the advanced group.
    LaunchedEffect(focusAdvanced.value) { if (focusAdvanced.value) listState.scrollToItem(ADVANCED_ITEM) }

    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.settings_navigation_title), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
        MuralTextButton({ showSettings.value = false; focusAdvanced.value = false }, Modifier.testTag("settings-done")) {
            Text(stringResource(R.string.settings_done))
        }
    }
    LazyColumn(
        Modifier.fillMaxWidth().testTag("settings-list"),
        listState,
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item(key = "account") {
            SettingsGroup {
                SettingsRow(
                    stringResource(R.string.account_title),
                    value = if (accountState?.signedIn == true) {
                        accountState.email ?: stringResource(R.string.settings_signed_in)
                    } else stringResource(R.string.settings_sign_in_optional),
                    modifier = Modifier.testTag("settings-account"),
                    symbol = SettingsSymbol.ACCOUNT,
                    chevron = true,
                    onClick = { account?.refresh(); showAccount.value = true },
                )
            }
        }
        item(key = "conversation") {
            SettingsGroup(stringResource(R.string.settings_section_conversation), stringResource(R.string.settings_session_limit_note)) {
                SettingsRow(stringResource(R.string.settings_conversation_access))
                listOf(
                    ConversationProvider.HOSTED_MINUTES to R.string.settings_switch_hosted_title,
                    ConversationProvider.PERSONAL_KEY to R.string.settings_switch_key_title,
                ).forEach { (provider, title) ->
                    // Switching is confirmed first; the chosen provider waits in pendingSource.
                    SettingsChoice(provider.name, vm.conversationProvider.name, stringResource(title), "settings-provider-${provider.name}", !vm.isRunning) {
                        if (provider != vm.conversationProvider) {
                            pendingSource.value = provider
                            sourceDialog.value = true
                        }
                    }
                }
                SettingsDivider()
                SettingsRow(
                    stringResource(R.string.settings_conversation_limit),
                    stringResource(R.string.settings_limit_minutes, prefs.sessionMinutes.toString()),
                )
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    SESSION_LIMITS.forEach { minutes ->
                        Surface(
                            onClick = { vm.updatePreferences(vm.archive.preferences.copy(sessionMinutes = minutes)) },
                            modifier = Modifier.testTag("settings-limit-$minutes"),
                            shape = RoundedCornerShape(18.dp),
                            color = if (prefs.sessionMinutes == minutes) MuralColors.ink else MuralColors.cream,
                            contentColor = if (prefs.sessionMinutes == minutes) MuralColors.cream else MuralColors.ink,
                        ) {
                            Text(
                                stringResource(R.string.settings_limit_minutes, minutes.toString()),
                                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            )
                        }
                    }
                }
            }
        }
        item(key = "learning") {
            SettingsGroup(
                stringResource(R.string.settings_your_learning),
                stringResource(if (vm.isRunning) R.string.settings_language_running_footer else R.string.settings_language_footer),
            ) {
                SettingsRow(
                    stringResource(R.string.settings_learning_language),
                    LanguageRegistry[prefs.learningLanguageID]?.settingsTitle,
                    Modifier.testTag("settings-learning-language"),
                    enabled = !vm.isRunning,
                    chevron = true,
                    onClick = { languagesOpen = !languagesOpen },
                )
                if (languagesOpen) {
                    LanguageRegistry.all.forEach { module ->
                        SettingsChoice(module.id, prefs.learningLanguageID, module.settingsTitle, "settings-language-${module.id}", !vm.isRunning) {
                            vm.selectLanguage(module.id)
                            languagesOpen = false
                        }
                    }
                }
                SettingsDivider()
                SettingsRow(
                    stringResource(R.string.settings_meaning_language),
                    prefs.meaningLanguage,
                    Modifier.testTag("settings-meaning-language"),
                    chevron = true,
                    onClick = { meaningsOpen = !meaningsOpen },
                )
                if (meaningsOpen) {
                    MeaningLanguages.all.forEach { name ->
                        SettingsChoice(name, prefs.meaningLanguage, name, "settings-meaning-$name") {
                            vm.updatePreferences(vm.archive.preferences.copy(meaningLanguage = name))
                            meaningsOpen = false
                        }
                    }
                }
                SettingsDivider()
                Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_meaning_subtitles), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    Switch(
                        prefs.meaningVisible,
                        { vm.updatePreferences(vm.archive.preferences.copy(meaningVisible = it)) },
                        Modifier.testTag("settings-meaning-subtitles"),
                        colors = SwitchDefaults.colors(checkedTrackColor = MuralColors.orange),
                    )
                }
                SettingsDivider()
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    MuralTextField(
                        interests, { interests = it.take(500) }, Modifier.fillMaxWidth().testTag("settings-interests"),
                        label = { Text(stringResource(R.string.settings_interests_label)) },
                        placeholder = { Text(stringResource(R.string.settings_interests_placeholder)) },
                        maxLines = 3,
                    )
                    Text(stringResource(R.string.settings_interests_note), style = MaterialTheme.typography.bodySmall, color = MuralColors.secondary)
                    MuralTextButton(
                        { vm.updatePreferences(vm.archive.preferences.copy(interests = interests.trim())) },
                        Modifier.testTag("settings-interests-save"),
                        enabled = interests.trim() != prefs.interests,
                    ) {
                        Text(stringResource(R.string.common_save))
                    }
                }
            }
        }
        item(key = "advanced") {
            SettingsGroup(stringResource(R.string.settings_advanced), stringResource(R.string.settings_key_owner_footer)) {
                with(providerGroup) { ProviderGroupContent() }
            }
        }
        item(key = "consent") {
            val accepted = prefs.aiConsentVersion == 1
            SettingsGroup(stringResource(R.string.settings_section_ai_permission), stringResource(R.string.settings_ai_permission_summary)) {
                SettingsRow(
                    stringResource(R.string.consent_title),
                    stringResource(if (accepted) R.string.settings_ai_consent_accepted else R.string.settings_ai_consent_not_accepted),
                )
                SettingsDivider()
                SettingsRow(
                    stringResource(R.string.settings_review_consent_button),
                    modifier = Modifier.testTag("settings-review-consent"),
                    chevron = true,
                    onClick = { showConsent.value = true },
                )
                if (accepted) {
                    SettingsDivider()
                    SettingsRow(
                        stringResource(R.string.settings_revoke_consent_button),
                        modifier = Modifier.testTag("settings-revoke-consent"),
                        color = MuralColors.red,
                        onClick = { revokeConsent = true },
                    )
                }
            }
        }
        item(key = "data") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.settings_your_data), Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleSmall, color = MuralColors.secondary)
                with(backupItem) { BackupSettingsItem() }
            }
        }
        item(key = "help") {
            SettingsGroup(stringResource(R.string.settings_section_help_privacy)) {
                SettingsRow(
                    stringResource(R.string.settings_open_source_notices),
                    modifier = Modifier.testTag("settings-notices"),
                    chevron = true,
                    onClick = { showNotices = true },
                )
            }
        }
    }

    if (keyDialog.value) {
        var key by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { keyDialog.value = false },
            modifier = Modifier.testTag("settings-key-dialog"),
            title = { Text(stringResource(R.string.settings_key_dialog_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    MuralTextField(
                        key, { key = it.trim() }, Modifier.fillMaxWidth().testTag("settings-key-field"),
                        label = { Text(stringResource(R.string.settings_key_dialog_field_label)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    Text(stringResource(R.string.settings_key_dialog_note), style = MaterialTheme.typography.bodySmall, color = MuralColors.secondary)
                }
            },
            confirmButton = {
                MuralTextButton(
                    { vm.saveKey(key, keyDialogUseAfterSave.value); keyDialog.value = false },
                    Modifier.testTag("settings-key-save"),
                    enabled = key.isNotBlank(),
                ) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = { MuralTextButton({ keyDialog.value = false }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
    if (deleteKey.value) {
        ConfirmDialog(
            stringResource(R.string.settings_delete_key_confirm_title),
            stringResource(R.string.settings_delete_key_confirm_message),
            stringResource(R.string.settings_remove_key),
            "settings-remove-key-confirm",
            onConfirm = { vm.removeKey() },
            onClose = { deleteKey.value = false },
        )
    }
    pendingSource.value?.takeIf { sourceDialog.value }?.let { provider ->
        val hosted = provider == ConversationProvider.HOSTED_MINUTES
        ConfirmDialog(
            stringResource(if (hosted) R.string.settings_switch_hosted_title else R.string.settings_switch_key_title),
            stringResource(if (hosted) R.string.settings_switch_hosted_note else R.string.settings_switch_key_note),
            stringResource(R.string.common_ok),
            "settings-provider-confirm",
            onConfirm = { vm.selectProvider(provider) },
            onClose = { sourceDialog.value = false; pendingSource.value = null },
        )
    }
    if (revokeConsent) {
        ConfirmDialog(
            stringResource(R.string.settings_revoke_consent_confirm_title),
            stringResource(R.string.settings_revoke_consent_confirm_message),
            stringResource(R.string.settings_revoke_consent_button),
            "settings-revoke-consent-confirm",
            onConfirm = { vm.updatePreferences(vm.archive.preferences.copy(aiConsentVersion = null)) },
            onClose = { revokeConsent = false },
        )
    }
    if (deleteAllState.value) {
        ConfirmDialog(
            stringResource(R.string.settings_delete_all_confirm_title),
            stringResource(R.string.settings_delete_all_confirm_message),
            stringResource(R.string.settings_delete_all_confirm_button),
            "settings-delete-all-confirm",
            onConfirm = { vm.deleteAllData() },
            onClose = { deleteAllState.value = false },
        )
    }
    if (historyState.value) HistoryDialog(vm) { historyState.value = false }
    if (showNotices) {
        Dialog({ showNotices = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = MuralColors.cream) {
                // The notice files are small, so they load on the main thread, in the dialog's effect.
                val blocks = produceState(emptyList<NoticeBlock>(), context) { value = loadNoticeBlocks(context.assets) }
                NoticesDialogContent(blocks) { showNotices = false }
            }
        }
    }
}

/** A choice row: the label, semi-bold and checked when [id] is the selected one. */
@Composable
private fun SettingsChoice(id: String, selected: String, label: String, tag: String, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 28.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(Modifier.weight(1f)) { SettingsChoiceRowLabel(id, selected, label)() }
        SettingsChoiceRowCheck(id, selected)()
    }
}

/** A yes-or-cancel question; both buttons close it, and confirming first runs [onConfirm]. */
@Composable
private fun ConfirmDialog(title: String, message: String?, confirm: String, tag: String, onConfirm: () -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = if (message != null) ({ Text(message) }) else null,
        confirmButton = {
            MuralTextButton({ onConfirm(); onClose() }, Modifier.testTag(tag)) { Text(confirm, color = MuralColors.red) }
        },
        dismissButton = { MuralTextButton(onClose) { Text(stringResource(R.string.common_cancel)) } },
    )
}

/** Past talks, newest first; a talk opens to its passages and sources and can be deleted. */
@Composable
private fun HistoryDialog(vm: MuralViewModel, onClose: () -> Unit) {
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    var deleting by rememberSaveable { mutableStateOf<String?>(null) }
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MuralColors.cream) {
            Column(Modifier.padding(top = 12.dp)) {
                Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.history_section_title), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                    MuralTextButton(onClose, Modifier.testTag("history-close")) { Text(stringResource(R.string.common_close)) }
                }
                val sessions = vm.archive.sessions.reversed()
                if (sessions.isEmpty()) {
                    Text(stringResource(R.string.history_empty), Modifier.padding(20.dp).testTag("history-empty"), color = MuralColors.secondary)
                }
                LazyColumn(
                    Modifier.fillMaxSize().testTag("history-list"),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(sessions, key = { it.id }) { session ->
                        HistorySession(session, open == session.id, { open = if (open == session.id) null else session.id }) {
                            deleting = session.id
                        }
                    }
                }
            }
        }
    }
    deleting?.let { id ->
        ConfirmDialog(
            stringResource(R.string.history_delete_session_confirm_title),
            null,
            stringResource(R.string.common_delete),
            "history-delete-confirm",
            onConfirm = { vm.deleteSession(id) },
            onClose = { deleting = null },
        )
    }
}

@Composable
private fun HistorySession(session: SessionRecord, open: Boolean, onToggle: () -> Unit, onDelete: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp), MuralColors.surface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(Modifier.fillMaxWidth().clickable(onClick = onToggle).testTag("history-${session.id}")) {
                Text(formatSeconds(session.startedAt), style = MaterialTheme.typography.titleMedium)
                Text(
                    listOfNotNull(
                        LanguageRegistry[session.languageID]?.nativeName,
                        pluralStringResource(R.plurals.history_passages_count, session.passages.size, session.passages.size),
                    ).joinToString(" · "),
                    color = MuralColors.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (open) {
                session.passages.forEach { passage ->
                    Text(
                        stringResource(if (passage.speaker == Speaker.user) R.string.history_speaker_you else R.string.history_speaker_mural),
                        style = MaterialTheme.typography.labelMedium,
                        color = MuralColors.secondary,
                    )
                    Text(passage.text)
                }
                val sources = session.topics.flatMap { it.sources }
                if (sources.isNotEmpty()) {
                    Text(stringResource(R.string.history_saved_sources), style = MaterialTheme.typography.titleSmall)
                    sources.forEach { Text(it.title, style = MaterialTheme.typography.bodySmall) }
                }
                MuralTextButton(onDelete, Modifier.testTag("history-delete-${session.id}")) {
                    Text(stringResource(R.string.common_delete), color = MuralColors.red)
                }
            }
        }
    }
}
