/*
 * Builds the app's root screen and decides whether a cloud action may run. MuralApp collects
 * view-model and account state, keeps the selected tab and overlay flags in saveable state, and
 * hands everything to MuralAppContent inside MuralTheme. withConsent checks two gates:
 * hosted-minutes voice needs a signed-in account, and the stored consent version must be 1. An
 * action that passes both goes to muralAppPerform, which hands it to the view model or asks for
 * the microphone.
 */
package chat.mural.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.mural.AccountViewModel
import chat.mural.MinutePurchaseViewModel
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.AccountState
import chat.mural.core.CloudAction
import chat.mural.core.ConversationProvider

/**
 * The account and purchase view models may be null; without an account, accountState stays null
 * and withConsent treats that as signed out.
 */
@Composable
fun MuralApp(
    vm: MuralViewModel,
    microphoneMessage: String?,
    onRequestMicrophone: () -> Unit,
    onOpenAppSettings: (() -> Unit)?,
    onExport: () -> Unit,
    onImport: () -> Unit,
    account: AccountViewModel? = null,
    onGoogleSignIn: () -> Unit = {},
    onEmailSignIn: (String, String) -> Unit = { _, _ -> },
    onAddEmailPassword: (String) -> Unit = {},
    onSignOut: () -> Unit = {},
    onDeleteAccount: () -> Unit = {},
    accountTransitionBusy: Boolean = false,
    purchases: MinutePurchaseViewModel? = null,
    onBuyMinutes: (String, Int) -> Unit = { _, _ -> },
) {
    val accountInterfaceLocale = stringResource(R.string.account_interface_locale)
    val reportState = vm.reportState.collectAsStateWithLifecycle()
    val accountState = account?.state?.collectAsStateWithLifecycle()?.value
    val prefs = vm.archive.preferences
    // Tabs 0 to 2 are Talk, Topics and Words.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // rememberSaveable keeps these flags across configuration changes, so open overlays and the
    // selected tab survive recreation.
    val showConsent = rememberSaveable { mutableStateOf(false) }
    val showAccount = rememberSaveable { mutableStateOf(false) }
    val showSettings = rememberSaveable { mutableStateOf(false) }
    val focusAdvanced = rememberSaveable { mutableStateOf(false) }
    val showMinutes = rememberSaveable { mutableStateOf(false) }
    // Back returns to the mural tab only from another tab with no overlay screen open.
    val canReturnToMural = tab.intValue != 0 && !showSettings.value && !showAccount.value && !showMinutes.value
    // When disabled, this handler does not consume back, so other back handling applies.
    BackHandler(enabled = canReturnToMural) { tab.intValue = 0 }

    MuralTheme {
        // Arguments are positional, so their order must match MuralAppContent's parameter list
        // exactly.
        MuralAppContent(
            vm, prefs, showConsent, showSettings, focusAdvanced, accountState, showAccount,
            accountTransitionBusy, account, onGoogleSignIn, purchases, showMinutes, onRequestMicrophone,
            onSignOut, onDeleteAccount, onEmailSignIn, onAddEmailPassword, tab, accountInterfaceLocale,
            onBuyMinutes, microphoneMessage, onOpenAppSettings, onExport, onImport, reportState,
        )
    }
}

internal fun muralAppPerform(vm: MuralViewModel, onRequestMicrophone: () -> Unit, action: CloudAction) {
    when (action) {
        // If minute access is still needed, StartVoice does nothing here and the microphone is not
        // requested.
        CloudAction.StartVoice -> if (!vm.needsMinuteAccess()) onRequestMicrophone()
        is CloudAction.SendTyped -> vm.sendTyped(action.text)
        is CloudAction.Lookup -> vm.lookup(action.word, action.sentence)
        is CloudAction.CurrentTopic -> vm.currentTopic(action.query)
        CloudAction.Help -> vm.help()
    }
}

/**
 * Callers route each cloud action through here rather than calling muralAppPerform directly, so
 * the sign-in and consent checks apply.
 */
internal fun withConsent(
    vm: MuralViewModel,
    accountState: AccountState?,
    showAccount: MutableState<Boolean>,
    onRequestMicrophone: () -> Unit,
    showConsent: MutableState<Boolean>,
    action: CloudAction,
) {
    // Hosted minutes require a signed-in account before voice can start.
    if (
        action == CloudAction.StartVoice
        && vm.conversationProvider == ConversationProvider.HOSTED_MINUTES
        && accountState?.signedIn != true
    ) {
        // Returning here skips the consent check and does not store the action as pending.
        showAccount.value = true
        return
    }
    // Any version other than 1, including an unset default, blocks the action. There is a single
    // pending slot, so a newer blocked action replaces an older one.
    if (vm.archive.preferences.aiConsentVersion != 1) {
        vm.pendingCloudAction = action
        showConsent.value = true
    } else muralAppPerform(vm, onRequestMicrophone, action)
}
