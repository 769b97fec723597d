package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.MandarinPinyin
import chat.mural.core.Speaker

/**
 * The Talk tab: the talk's status and captions, the talk controls, a typed reply, help and the
 * word lookup dialog. Cloud-bound actions go through the callbacks, which check consent first.
 */
@Composable
fun TalkScreen(
    vm: MuralViewModel,
    onAdvancedSettings: () -> Unit,
    onAccount: () -> Unit,
    microphoneMessage: String?,
    onStartVoice: () -> Unit,
    onOpenAppSettings: (() -> Unit)?,
    onSendTyped: (String) -> Unit,
    onLookup: (String, String) -> Unit,
    onHelp: () -> Unit,
) {
    val languageID = vm.archive.preferences.learningLanguageID
    var showPinyin by rememberSaveable { mutableStateOf(false) }
    var typing by rememberSaveable { mutableStateOf(false) }
    var typed by rememberSaveable { mutableStateOf("") }
    val accountInterfaceLocale = stringResource(R.string.account_interface_locale)
    val listState = rememberLazyListState()
    val passages = vm.passages
    // Hosted readiness is checked again each time the app comes back to the front.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refreshHostedReadiness()
        }
        owner.lifecycle.addObserver(observer)
        OnDisposeEffect(owner, observer)
    }
    // The newest caption, or the help under it, stays in view; the count is the list's items below.
    val itemCount = listOfNotNull(vm.providerIssue, microphoneMessage, vm.notice, vm.helpText).size + passages.size
    LaunchedEffect(itemCount, vm.helpText) { if (itemCount > 0) listState.scrollToItem(itemCount - 1) }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(if (vm.canContinue && !vm.isRunning) R.string.talk_status_continue_ready else statusText(vm.state)),
                Modifier.weight(1f).testTag("talk-status"),
                style = MaterialTheme.typography.titleMedium,
            )
            if (languageID == "zh") {
                MuralTextButton({ showPinyin = !showPinyin }, Modifier.testTag("talk-pinyin")) {
                    Text(stringResource(if (showPinyin) R.string.talk_pinyin_hide else R.string.talk_pinyin_show))
                }
            }
            MuralTextButton(onAccount, Modifier.testTag("talk-account")) { Text(stringResource(R.string.account_title)) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (passages.isEmpty()) {
                MuralOrb(Modifier.align(Alignment.Center).size(160.dp), animated = vm.isRunning)
            }
            // Messages, captions and help scroll together, so the captions keep room on a small screen.
            LazyColumn(Modifier.fillMaxSize().testTag("talk-captions"), listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (vm.providerIssue != null) {
                    item(key = "issue") {
                        MuralTextButton(onAdvancedSettings, Modifier.testTag("talk-review-issue")) {
                            Text(stringResource(R.string.talk_review_openai_issue))
                        }
                    }
                }
                microphoneMessage?.let { message ->
                    item(key = "microphone") {
                        Column {
                            Text(message, Modifier.testTag("talk-microphone-message"), color = MuralColors.red)
                            if (onOpenAppSettings != null) {
                                MuralTextButton(onOpenAppSettings, Modifier.testTag("talk-open-app-settings")) {
                                    Text(stringResource(R.string.talk_open_phone_settings))
                                }
                            }
                        }
                    }
                }
                vm.notice?.let { notice ->
                    item(key = "notice") { Text(notice, Modifier.testTag("talk-notice"), color = MuralColors.secondary) }
                }
                items(passages, key = { it.id }) { passage ->
                    val assistant = passage.speaker == Speaker.assistant
                    Column(Modifier.fillMaxWidth().testTag("caption-${passage.id}")) {
                        Text(
                            stringResource(if (assistant) R.string.history_speaker_mural else R.string.history_speaker_you),
                            style = MaterialTheme.typography.labelMedium,
                            color = MuralColors.secondary,
                        )
                        // Tapping a word looks it up together with the passage it was said in.
                        Text(
                            captionLinks(passage.text, languageID) { word -> onLookup(word, passage.text) },
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        if (showPinyin) {
                            MandarinPinyin.reading(passage.text)?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall, color = MuralColors.secondary)
                            }
                        }
                        if (assistant) {
                            MuralTextButton({ vm.report(passage.text) }, Modifier.testTag("talk-report-${passage.id}")) {
                                Text(stringResource(R.string.report_reply), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
                vm.helpText?.let { help ->
                    item(key = "help") {
                        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), MuralColors.peach) {
                            Text(help, Modifier.padding(14.dp).testTag("talk-help-text"))
                        }
                    }
                }
            }
        }
        if (typing) {
            Text(stringResource(R.string.talk_typed_reply_title), style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MuralTextField(
                    typed, { typed = it }, Modifier.weight(1f).testTag("talk-typed-field"),
                    label = { Text(stringResource(R.string.talk_typed_reply_field_label)) },
                    maxLines = 4,
                )
                Button(
                    // Without a running talk, the typed answer becomes the next talk's subject.
                    onClick = {
                        if (vm.isRunning) onSendTyped(typed.trim())
                        else vm.prepareTypedAnswerDiscussion(typed.trim(), inAppLanguageOnlyPrompts = accountInterfaceLocale.startsWith("zh-CN"))
                        typed = ""
                    },
                    modifier = Modifier.testTag("talk-typed-send"),
                    enabled = typed.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
                ) {
                    Text(stringResource(R.string.talk_typed_reply_send_button))
                }
            }
        }
        if (vm.canContinue && !vm.isRunning) {
            Button(
                onClick = vm::continueConversation,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("talk-continue"),
                colors = ButtonDefaults.buttonColors(containerColor = MuralColors.orange, contentColor = MuralColors.ink),
            ) {
                Text(stringResource(R.string.talk_continue_conversation_button))
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SoftRoundButton(MuralSymbol.Keyboard, stringResource(R.string.talk_type_button), { typing = !typing }, Modifier.testTag("talk-type"))
            if (vm.isRunning) {
                SoftRoundButton(
                    if (vm.muted) MuralSymbol.MicOff else MuralSymbol.Mic,
                    stringResource(if (vm.muted) R.string.talk_mic_unmute_desc else R.string.talk_mic_mute_desc),
                    vm::toggleMute,
                    Modifier.testTag("talk-mute"),
                    size = 72.dp,
                    color = MuralColors.butter,
                )
                SoftRoundButton(MuralSymbol.End, stringResource(R.string.talk_end_label), vm::endVoice, Modifier.testTag("talk-end"), color = MuralColors.peach)
            } else {
                SoftRoundButton(
                    MuralSymbol.Mic,
                    stringResource(if (vm.canContinue) R.string.talk_new_conversation_button else R.string.talk_mic_start_desc),
                    onStartVoice,
                    Modifier.testTag("talk-start"),
                    size = 72.dp,
                    color = MuralColors.orange,
                )
            }
            SoftRoundButton(MuralSymbol.Sparkles, stringResource(R.string.talk_help_button), onHelp, Modifier.testTag("talk-help"))
        }
        Spacer(Modifier.size(4.dp))
    }

    vm.lookupState?.let { lookup ->
        AlertDialog(
            onDismissRequest = vm::dismissLookup,
            modifier = Modifier.testTag("lookup-dialog"),
            title = { Text(lookup.word) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    lookup.pinyin?.let { Text(it, Modifier.testTag("lookup-pinyin"), color = MuralColors.secondary) }
                    Text(stringResource(R.string.talk_meaning_label), style = MaterialTheme.typography.labelMedium, color = MuralColors.secondary)
                    when {
                        lookup.failed -> Text(stringResource(R.string.talk_meaning_failed), color = MuralColors.red)
                        lookup.meaning.isEmpty() -> Text(stringResource(R.string.talk_meaning_loading), color = MuralColors.secondary)
                        else -> Text(lookup.meaning, Modifier.testTag("lookup-meaning"))
                    }
                    Text(lookup.sentence, style = MaterialTheme.typography.bodySmall, color = MuralColors.secondary, textAlign = TextAlign.Start)
                }
            },
            confirmButton = {
                MuralTextButton(vm::dismissLookup, Modifier.testTag("lookup-close")) { Text(stringResource(R.string.common_close)) }
            },
            dismissButton = if (lookup.failed) ({
                MuralTextButton({ onLookup(lookup.word, lookup.sentence) }, Modifier.testTag("lookup-retry")) {
                    Text(stringResource(R.string.talk_retry_meaning_button))
                }
            }) else null,
        )
    }
}

/** The status line for the view model's talk state; an unknown state reads as idle. */
private fun statusText(state: String): Int = when (state) {
    "starting" -> R.string.talk_status_starting
    "connecting" -> R.string.talk_status_connecting
    "listening" -> R.string.talk_status_listening
    "muted" -> R.string.talk_status_muted
    "closing" -> R.string.talk_status_closing
    "ended" -> R.string.talk_status_ended
    "failed" -> R.string.talk_status_failed
    else -> R.string.talk_status_idle
}
