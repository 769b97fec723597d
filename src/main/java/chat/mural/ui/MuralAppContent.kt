/*
 * Picks the top-level screen and draws every modal sheet and dialog over it. While history loads
 * it shows an empty box. Until preferences record onboarding it shows the onboarding screen.
 * Otherwise it shows the scaffold with the top bar and body. The caller owns the visibility flags
 * (showSettings, showAccount, showMinutes, showConsent, focusAdvanced, tab), and the lambdas here
 * flip them. Consent hands off through vm.pendingCloudAction: a caller stores an action and raises
 * showConsent, and accepting the dialog runs that action once.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.mural.AccountViewModel
import chat.mural.MinutePurchaseViewModel
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.AccountState
import chat.mural.core.CloudAction
import chat.mural.core.GuestMinuteStatus
import chat.mural.core.Preferences
import chat.mural.core.ReportState
import java.util.Locale

@Composable
internal fun MuralAppContent(
    vm: MuralViewModel,
    prefs: Preferences,
    showConsent: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    focusAdvanced: MutableState<Boolean>,
    accountState: AccountState?,
    showAccount: MutableState<Boolean>,
    accountTransitionBusy: Boolean,
    account: AccountViewModel?,
    onGoogleSignIn: () -> Unit,
    purchases: MinutePurchaseViewModel?,
    showMinutes: MutableState<Boolean>,
    onRequestMicrophone: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    onEmailSignIn: (String, String) -> Unit,
    onAddEmailPassword: (String) -> Unit,
    tab: MutableIntState,
    accountInterfaceLocale: String,
    onBuyMinutes: (productID: String, quantity: Int) -> Unit,
    microphoneMessage: String?,
    onOpenAppSettings: (() -> Unit)?,
    onExport: () -> Unit,
    onImport: () -> Unit,
    reportState: State<ReportState>,
) {
    // The checks run in order, so loading history hides onboarding even for a learner who has not
    // onboarded yet.
    if (vm.loadingHistory) {
        Box(Modifier.fillMaxSize().testTag("history-loading"))
    } else if (!prefs.hasOnboarded) {
        OnboardingScreen(
            initialLearningLanguageID = prefs.learningLanguageID,
            initialMeaningLanguageCode = prefs.meaningLanguage,
        ) { learningLanguageID, meaningLanguageCode ->
            vm.selectLanguage(learningLanguageID)
            // The copy starts from vm.archive.preferences rather than the prefs parameter. It sets
            // aiConsentVersion to null, so consent must be given again after onboarding.
            vm.updatePreferences(vm.archive.preferences.copy(
                learningLanguageID = learningLanguageID,
                hasOnboarded = true,
                meaningLanguage = meaningLanguageCode,
                meaningVisible = true,
                aiConsentVersion = null,
            ))
            // Onboarding clears any earlier consent and asks again.
            vm.pendingCloudAction = null
            // The dialog opens with no pending action, so accepting only records consent and
            // declining changes nothing else.
            showConsent.value = true
        }
    } else {
        // With zero content insets the Scaffold adds no system-bar padding of its own.
        // MuralAppBody returns a function that is then called with the Scaffold's padding values.
        Scaffold(
            topBar = { TopBar(showSettings) },
            containerColor = MuralColors.cream,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            content = { MuralAppBody(
                tab,
                vm,
                focusAdvanced,
                showSettings,
                account,
                showAccount,
                microphoneMessage,
                accountState,
                onRequestMicrophone,
                showConsent,
                onOpenAppSettings,
            )(it) },
        )
    }

    // This is called after the if/else, so sheets and dialogs can appear over the loading and
    // onboarding screens as well as the main one.
    muralAppSheets(
        vm,
        showConsent,
        showSettings,
        focusAdvanced,
        accountState,
        showAccount,
        accountTransitionBusy,
        account,
        onGoogleSignIn,
        purchases,
        showMinutes,
        onRequestMicrophone,
        onSignOut,
        onDeleteAccount,
        onEmailSignIn,
        onAddEmailPassword,
        tab,
        accountInterfaceLocale,
        onBuyMinutes,
        onExport,
        onImport,
        reportState,
    )
}

/**
 * Each block below reads its own flags independently, so several sheets or dialogs may compose in
 * one pass. Guards such as !showMinutes.value keep some of them apart.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun muralAppSheets(
    vm: MuralViewModel,
    showConsent: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    focusAdvanced: MutableState<Boolean>,
    accountState: AccountState?,
    showAccount: MutableState<Boolean>,
    accountTransitionBusy: Boolean,
    account: AccountViewModel?,
    onGoogleSignIn: () -> Unit,
    purchases: MinutePurchaseViewModel?,
    showMinutes: MutableState<Boolean>,
    onRequestMicrophone: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    onEmailSignIn: (String, String) -> Unit,
    onAddEmailPassword: (String) -> Unit,
    tab: MutableIntState,
    accountInterfaceLocale: String,
    onBuyMinutes: (productID: String, quantity: Int) -> Unit,
    onExport: () -> Unit,
    onImport: () -> Unit,
    reportState: State<ReportState>,
) {
    // Settings as a bottom sheet (swipe down / tap scrim to dismiss).
    if (showSettings.value) {
        // Dismissing also clears focusAdvanced, so the next opening of settings starts with that
        // flag off.
        ModalBottomSheet(
            onDismissRequest = { showSettings.value = false; focusAdvanced.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MuralColors.cream,
            content = muralAppSheetContent(
                vm, onExport, onImport, showConsent, account, showAccount, accountState, showSettings, focusAdvanced,
            ),
        )
    }

    // Consent dialog; accepting runs the pending cloud action.
    if (showConsent.value) {
        // The lambda is remembered per vm and showConsent, so recompositions do not create a new
        // one.
        val accept: () -> Unit = remember(vm, showConsent) {
            {
                // Consent version 1 is stored before the pending action runs.
                vm.updatePreferences(vm.archive.preferences.copy(aiConsentVersion = 1))
                showConsent.value = false
                val action = vm.pendingCloudAction
                // The pending action is cleared before it runs, so a later accept cannot run the
                // same action again.
                vm.pendingCloudAction = null
                action?.let { performAction(vm, onRequestMicrophone, it) }
            }
        }
        val decline = remember(vm, showConsent) {
            {
                showConsent.value = false
                // Declining drops the pending action, so it is never performed.
                vm.pendingCloudAction = null
            }
        }
        AIConsentDialog(accept, decline)
    }

    // Minute access appears only when the account, settings and minute purchase sheets are all
    // closed.
    if (vm.showMinuteAccess && !showAccount.value && !showSettings.value && !showMinutes.value) {
        if (accountState?.signedIn == true) {
            // Busy combines three sources: an account transition, the account state's own busy
            // flag, and a hosted readiness check in progress.
            GuestMinutesSheet(
                state = vm.guestState,
                signedIn = accountState?.signedIn == true,
                busy = accountTransitionBusy || accountState?.busy == true || vm.hostedReadiness.checking,
                hostedReady = vm.hostedReadiness.ready,
                availableMilliseconds = accountState?.minutes?.availableMilliseconds,
                onRecord = {
                    vm.dismissMinuteAccess()
                    onRequestMicrophone()
                },
                onSignIn = if (account?.configuration != null) ({
                    // Minute access is dismissed before the account sheet opens, so the two are
                    // not shown together.
                    vm.dismissMinuteAccess()
                    showAccount.value = true
                    onGoogleSignIn()
                }) else null,
                onBuyMinutes = if (purchases?.enabled == true) ({
                    vm.dismissMinuteAccess()
                    purchases.refresh()
                    showMinutes.value = true
                }) else null,
                onRefreshMinutes = remember(vm) { RefreshHostedReadiness(vm) },
                onDevelopmentSettings = remember(vm, showSettings) {
                    {
                        vm.dismissMinuteAccess()
                        showSettings.value = true
                    }
                },
                onDismiss = remember(vm) { DismissMinuteAccess(vm) },
            )
        } else {
            // Keyed on Unit, this effect runs once each time the signed-out branch enters
            // composition. The state changes happen in the effect rather than during composition.
            LaunchedEffect(Unit) { muralAppSignInEffect(vm, showAccount) }
        }
    }

    // Account sheet, hidden while the minute purchase sheet is open.
    if (showAccount.value && !showMinutes.value) {
        // A null account state falls back to a default AccountState, so the sheet still renders.
        AccountSheet(
            state = accountState ?: AccountState(),
            onDismiss = { showAccount.value = false; vm.refreshHostedReadiness() },
            onSignIn = onGoogleSignIn,
            onSignOut = onSignOut,
            onDelete = onDeleteAccount,
            onRefresh = { account?.refresh() },
            transitionBusy = accountTransitionBusy,
            provider = vm.conversationProvider,
            conversationRunning = vm.isRunning,
            onBuyMinutes = if (purchases?.enabled == true) ({
                purchases.refresh()
                showMinutes.value = true
            }) else null,
            memberAlreadyClaimedTrial = vm.guestState.status == GuestMinuteStatus.MEMBER_TRIAL_USED,
            onEmailSignIn = onEmailSignIn,
            onAddEmailPassword = onAddEmailPassword,
            onContinue = remember(vm, showAccount, showSettings, focusAdvanced, tab) {
                {
                    // Continuing closes both the account sheet and settings, clears focusAdvanced,
                    // and selects tab 0. It then rechecks hosted readiness, the same as a plain
                    // dismiss.
                    showAccount.value = false
                    showSettings.value = false
                    focusAdvanced.value = false
                    tab.intValue = 0
                    vm.refreshHostedReadiness()
                }
            },
            onRequestPasswordReset = remember(account, accountInterfaceLocale) {
                RequestPasswordReset(account, accountInterfaceLocale)
            },
            onConfirmPasswordReset = remember(account) {
                ConfirmPasswordReset(account)
            },
        )
    }

    if (showMinutes.value) {
        // Both purchase and account state are collected here with lifecycle awareness. This is why
        // the sheet needs purchases enabled and a non-null account.
        if (purchases?.enabled == true && account != null) {
            val purchaseState by purchases.state.collectAsStateWithLifecycle()
            val accountStateCollected by account.state.collectAsStateWithLifecycle()
            // onSignIn forwards the chosen product ID to onBuyMinutes with quantity 1. onLaunch
            // passes the ID to purchases.launch.
            MinutePurchaseSheet(
                state = purchaseState,
                signedIn = accountStateCollected.signedIn,
                onSignIn = remember(onBuyMinutes) { { onBuyMinutes(it, 1) } },
                onGoogleSignIn = onGoogleSignIn,
                onLaunch = remember(purchases) { muralAppPurchaseRef(purchases) },
                onDismiss = remember(showMinutes, account) {
                    {
                        showMinutes.value = false
                        // Closing the purchase sheet asks the account model to refresh its state.
                        account.refresh()
                    }
                },
                busy = accountTransitionBusy || accountStateCollected.busy,
                onBuyMinutes = onBuyMinutes,
            )
        }
    }

    // Report sheet, keyed by `generation` so each report starts with fresh state.
    val report = reportState.value.selection
    if (report != null) {
        // When generation changes, the sheet's remembered state is discarded even if a selection
        // stays non-null. Each new report therefore starts from its initial excerpt.
        key(reportState.value.generation) {
            // uiLanguage is the device default locale's language code, for example "en", not
            // accountInterfaceLocale.
            ReportConversationSheet(
                initialExcerpt = report.excerpt,
                languageID = report.languageID,
                available = reportState.value.available,
                delivery = reportState.value.delivery,
                onSubmit = remember(vm) { SubmitReport(vm) },
                onDismiss = remember(vm) { DismissReport(vm) },
                uiLanguage = Locale.getDefault().language,
            )
        }
    }

    if (vm.error != null) {
        AlertDialog(
            onDismissRequest = remember(vm) { DismissError(vm) },
            confirmButton = muralAppConfirmButton(vm),
            dismissButton = when {
                // The `when` checks key setup before account sign-in, so an error that needs both
                // gets the settings button. The sign-in button also needs an account
                // configuration. Without one, only the OK button shows.
                vm.errorNeedsKeySetup -> { { ErrorDismissButton(vm, showSettings) } }
                vm.errorNeedsAccountSignIn -> {
                    if (account?.configuration != null) {
                        { ErrorDismissAndRefreshButton(vm, account, showAccount) }
                    } else null
                }
                else -> null
            },
            title = muralAppErrorTitle(),
            text = muralAppErrorText(vm.error!!),
        )
    }
}

/**
 * This forwards the consent dialog's pending action to muralAppPerform along with the microphone
 * request callback.
 */
private fun performAction(vm: MuralViewModel, onRequestMicrophone: () -> Unit, action: CloudAction) =
    muralAppPerform(vm, onRequestMicrophone, action)

/**
 * A signed-out learner who needs minutes goes to the account sheet. Minute access is dismissed
 * first, so it does not reopen that sheet as soon as it closes.
 */
private fun muralAppSignInEffect(vm: MuralViewModel, showAccount: MutableState<Boolean>) {
    // Dismissing first clears vm.showMinuteAccess, so the signed-out branch that launched this
    // effect leaves composition.
    vm.dismissMinuteAccess()
    showAccount.value = true
}

/**
 * The OK button uses the same DismissError as onDismissRequest, so tapping OK and tapping outside
 * the dialog clear the error alike.
 */
private fun muralAppConfirmButton(vm: MuralViewModel): @Composable () -> Unit = {
    MuralTextButton(DismissError(vm)) { Text(stringResource(R.string.common_ok)) }
}

/**
 * The title and text helpers return composable lambdas that fill AlertDialog's slots.
 */
private fun muralAppErrorTitle(): @Composable () -> Unit = { Text(stringResource(R.string.error_dialog_title)) }

private fun muralAppErrorText(error: String): @Composable () -> Unit = { Text(error) }

/**
 * This bound reference always calls launch on the purchases instance it was created with. That is
 * why the caller remembers it keyed on purchases.
 */
private fun muralAppPurchaseRef(purchases: MinutePurchaseViewModel): (String) -> Unit = purchases::launch
