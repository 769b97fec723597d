/*
 * Lays out one onboarding step, choosing its content from the step index `current`: step 0 shows
 * the language picker, and any other value shows the meaning picker. The available height from the
 * enclosing BoxWithConstraints decides a compact layout, which shrinks the orb, the gaps and the
 * title area. The greeting string drives a cross-fade rendered by OnboardingGreetingContent. The
 * pickers' callbacks write straight into the MutableState holders passed in, so the caller sees
 * each choice through those states.
 */
package chat.mural.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.mural.core.LanguageModule

/**
 * The MutableState fields belong to the caller; this class reads them as the current selection and
 * writes them only from the picker callbacks.
 */
internal class OnboardingBoxContent(
    private val current: Int,
    private val greeting: String,
    private val languageId: MutableState<String>,
    private val language: LanguageModule?,
    private val meaningLanguage: MutableState<String>,
    private val hasChosenMeaning: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // Compact depends only on height: a 600 dp tall box is compact, and a 620 dp box is not.
        val compact = boxWithConstraintsScope.maxHeight < 620.dp
        val orbSize =
            if (compact) {
                when (current) {
                    // In compact mode the orb is capped by a share of the height. At 500 dp, step
                    // 0 gets min(112, 100) = 100 dp and later steps get min(64, 70) = 64 dp.
                    0 -> minOf(112.dp, boxWithConstraintsScope.maxHeight * 0.20f)
                    else -> minOf(64.dp, boxWithConstraintsScope.maxHeight * 0.14f)
                }
            } else {
                when (current) {
                    0 -> 142.dp
                    else -> 104.dp
                }
            }
        // Vertical scrolling keeps the pickers reachable when the orb, the title and the step
        // content together exceed the available height.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = if (compact) 12.dp else 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only the non-compact first step gets the larger 20 dp top gap; every other case gets
            // 4 dp.
            Spacer(modifier = Modifier.height(if (compact) 4.dp else if (current == 0) 20.dp else 4.dp))
            MuralOrb(modifier = Modifier.size(orbSize))
            // A minimum height reserves room for the title, so the picker below moves less when a
            // greeting of a different height fades in.
            val titleMinHeight =
                if (compact) {
                    if (current == 0) 64.dp else 48.dp
                } else if (current == 0) {
                    82.dp
                } else {
                    70.dp
                }
            // A new greeting fades in over 600 ms while the old one fades out over 350 ms, both at
            // once. Each state is drawn by a fresh OnboardingGreetingContent, and the label only
            // names the animation for tooling.
            AnimatedContent(
                targetState = greeting,
                modifier = Modifier.heightIn(min = titleMinHeight),
                transitionSpec = {
                    (
                        fadeIn(animationSpec = tween(600), initialAlpha = 0f) togetherWith
                            fadeOut(animationSpec = tween(350), targetAlpha = 0f)
                    )
                },
                label = "hello",
                content = { OnboardingGreetingContent(compact, current)(this, it) },
            )
            Spacer(modifier = Modifier.height(if (compact) 12.dp else 30.dp))
            if (current == 0) {
                // Keying remember on the state holder keeps the same callback across
                // recompositions for as long as the holder is unchanged.
                LanguageStep(
                    selected = languageId.value,
                    compact = compact,
                    onSelected = remember(languageId) {
                        { id ->
                            languageId.value = id
                        }
                    },
                )
            } else {
                MeaningStep(
                    language = language,
                    selected = meaningLanguage.value,
                    compact = compact,
                    onSelected =
                        remember(meaningLanguage, hasChosenMeaning) {
                            { id ->
                                meaningLanguage.value = id
                                // Any pick sets this flag, and nothing here resets it to false.
                                hasChosenMeaning.value = true
                            }
                        },
                )
            }
            Spacer(modifier = Modifier.height(if (compact) 8.dp else 16.dp))
        }
    }
}
