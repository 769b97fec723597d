package chat.mural.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.mural.AccountViewModel
import chat.mural.MinutePurchaseViewModel
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.CloudAction
import chat.mural.core.ConversationProvider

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
    val reportState by vm.reportState.collectAsStateWithLifecycle()
    // Null when no AccountViewModel is supplied; every check below then treats the user as signed
    // out.
    val accountState = account?.state?.collectAsStateWithLifecycle()?.value
    val prefs = vm.archive.preferences
    // Tabs 0 to 4 are the main screens; any other index shows the internal design screen, which is
    // reached only from tab 4 and returns to it.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var showConsent by rememberSaveable { mutableStateOf(false) }
    var showAccount by rememberSaveable { mutableStateOf(false) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var focusAdvanced by rememberSaveable { mutableStateOf(false) }
    var showMinutes by rememberSaveable { mutableStateOf(false) }
    // Back returns to the mural tab only from another tab with no overlay screen open.
    val canReturnToMural = tab != 0 && !showSettings && !showAccount && !showMinutes
    BackHandler(enabled = canReturnToMural) { tab = 0 }

    fun perform(action: CloudAction) {
        when (action) {
            // When minute access is still needed, the microphone permission is not requested here.
            CloudAction.StartVoice -> if (!vm.needsMinuteAccess()) onRequestMicrophone()
            is CloudAction.SendTyped -> vm.sendTyped(action.text)
            is CloudAction.Lookup -> vm.lookup(action.word, action.sentence)
            is CloudAction.CurrentTopic -> vm.currentTopic(action.query)
            CloudAction.Help -> vm.help()
        }
    }

    // The account check runs before the consent check, so a signed-out hosted-minutes voice start
    // opens the account screen without ever storing a pending action.
    fun withConsent(action: CloudAction) {
        // Hosted minutes require a signed-in account before voice can start.
        if (
            action == CloudAction.StartVoice
            && vm.conversationProvider == ConversationProvider.HOSTED_MINUTES
            && accountState?.signedIn != true
        ) {
            showAccount = true
            return
        }
        // Any stored consent version other than 1 counts as no consent: the action is parked on
        // the view model and replayed only if the dialog is accepted.
        if (vm.archive.preferences.aiConsentVersion != 1) {
            vm.setPendingCloudAction(action)
            showConsent = true
        } else perform(action)
    }

    MuralTheme {
        // Overlays take precedence in a fixed order: minute store, then account, then settings,
        // and only then the tab content.
        if (showMinutes) {
            MinuteStoreScreen(
                signedIn = accountState?.signedIn == true,
                busy = accountState?.busy == true,
                interfaceLanguage = accountInterfaceLocale,
                error = purchases?.error ?: accountState?.error,
                onPurchase = onBuyMinutes,
                onBack = { showMinutes = false },
            )
        } else if (showAccount) {
            AccountScreen(
                state = accountState ?: chat.mural.core.AccountState(),
                transitionBusy = accountTransitionBusy,
                onBack = { showAccount = false },
                onGoogleSignIn = onGoogleSignIn,
                onEmailSignIn = onEmailSignIn,
                onAddEmailPassword = onAddEmailPassword,
                onSignOut = onSignOut,
                onDeleteAccount = onDeleteAccount,
            )
        } else if (showSettings) SettingsScreen(vm, onBack = { showSettings = false; focusAdvanced = false }, onChanged = {}, focusAdvanced = focusAdvanced)
        else when (tab) {
            0 -> WordWallScreen(
                vm,
                microphoneMessage,
                accountState,
                onOpenAppSettings,
                onStartVoice = { withConsent(CloudAction.StartVoice) },
                onSendTyped = { withConsent(CloudAction.SendTyped(it)) },
                onDiscussWith = {
                    vm.prepareTypedAnswerDiscussion(it, inAppLanguageOnlyPrompts = accountInterfaceLocale.startsWith("zh-CN"))
                },
                onOpenSettings = { tab = 1 },
                openSettingsLabel = stringResource(R.string.open_settings),
            )
            1 -> AskAiScreen(vm, accountState, { withConsent(CloudAction.StartVoice) }, { withConsent(it) }, onOpenAppSettings, { tab = 0 })
            2 -> SourcesScreen(vm, prefs)
            3 -> LearningScreen(vm, reportState)
            4 -> MoreScreen(vm, prefs, { tab = 5 }, { showSettings = true }, onExport, onImport, account = accountState, onOpenMinutes = { showMinutes = true })
            else -> InternalDesignScreen(vm, onBack = { tab = 4 })
        }

        if (showConsent) DataConsentDialog(prefs.dataPolicyVersion, {
            vm.setAiConsent(true); vm.setGeminiCloudConsent(true)
            showConsent = false
            // Calls perform directly rather than withConsent, so the replayed action skips both
            // checks; the pending slot is cleared afterwards so it runs only once.
            vm.pendingCloudAction?.let { action -> perform(action); vm.setPendingCloudAction(null) }
        }, {
            // Declining drops the parked action, so it cannot fire on a later acceptance.
            showConsent = false; vm.setPendingCloudAction(null)
        })
    }
}
