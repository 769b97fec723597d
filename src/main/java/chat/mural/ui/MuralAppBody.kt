/*
 * Renders the main app body for the selected tab index, showing the talk, topics or words screen
 * inside a padded box. A fading scrim and a floating navigation bar are layered over the bottom
 * edge. The caller owns the state holders, and the body reads the tab index on each composition,
 * so writing that index from the navigation bar or the topics screen switches screens. Each
 * cloud-bound request is wrapped as a CloudAction and passed to withConsent, together with the
 * account state, the consent and account flags and the microphone request callback.
 */
package chat.mural.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.mural.AccountViewModel
import chat.mural.MuralViewModel
import chat.mural.core.AccountState
import chat.mural.core.CloudAction

/**
 * The account view model may be null. In that case the account refresh is skipped, but showAccount
 * is still set to true.
 */
internal class MuralAppBody(
    private val tab: MutableIntState,
    private val vm: MuralViewModel,
    private val focusAdvanced: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val account: AccountViewModel?,
    private val showAccount: MutableState<Boolean>,
    private val microphoneMessage: String?,
    private val accountState: AccountState?,
    private val onRequestMicrophone: () -> Unit,
    private val showConsent: MutableState<Boolean>,
    private val onOpenAppSettings: (() -> Unit)?,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .then(if (tab.intValue == 0) Modifier.padding(bottom = 90.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()) else Modifier),
            ) {
                when (tab.intValue) {
                    0 -> TalkScreen(
                        vm,
                        {
                            // Both flags are written in one callback, so the next composition sees
                            // them changed together.
                            focusAdvanced.value = true; showSettings.value = true
                        },
                        {
                            account?.refresh(); showAccount.value = true
                        },
                        microphoneMessage,
                        { withConsent(vm, accountState, showAccount, onRequestMicrophone, showConsent, CloudAction.StartVoice) },
                        onOpenAppSettings,
                        { t -> withConsent(vm, accountState, showAccount, onRequestMicrophone, showConsent, CloudAction.SendTyped(t)) },
                        { w, s -> withConsent(vm, accountState, showAccount, onRequestMicrophone, showConsent, CloudAction.Lookup(w, s)) },
                        { withConsent(vm, accountState, showAccount, onRequestMicrophone, showConsent, CloudAction.Help) }
                    )

                    // The first lambda returns to the talk tab by setting the index to 0. The
                    // trailing lambda sends query q as a CurrentTopic action through the same
                    // consent path.
                    1 -> TopicsScreen(vm, { tab.intValue = 0 }) { q ->
                        withConsent(
                            vm,
                            accountState,
                            showAccount,
                            onRequestMicrophone,
                            showConsent,
                            CloudAction.CurrentTopic(q)
                        )
                    }

                    2 -> WordsScreen(vm)
                }
            }
            // This box is declared after the column, so it draws over the content. It fades from
            // transparent to 92% opaque cream across 108 dp behind the navigation bar.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(108.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, MuralColors.cream.copy(alpha = 0.92f)))),
            )
            Box(Modifier.align(Alignment.BottomCenter)) {
                // The current index is passed in, and the chosen index is written back to tab,
                // which recomposes the body with the new screen.
                FloatingNavigation(tab.intValue) { tab.intValue = it }
            }
        }
    }
}
