/*
 * Shows a greeting as centred, test-tagged text whose type style comes from the compact flag and
 * the step index.
 */
package chat.mural.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign

/**
 * AnimatedContent's content calls an instance with its scope; targetState is the greeting text
 * being shown.
 */
internal class OnboardingGreetingContent(
    private val compact: Boolean,
    private val current: Int,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        targetState: String,
    ) {
        // The text comes from the animation's target state, not a field, so the outgoing and
        // incoming greetings each render their own string during the cross-fade.
        Text(
            text = targetState,
            modifier = Modifier.testTag("onboarding-greeting"),
            textAlign = TextAlign.Center,
            style =
                if (compact) {
                    // Step 0 always gets the larger of two display styles: medium against small
                    // when compact, and large against medium otherwise.
                    if (current == 0) {
                        MaterialTheme.typography.displayMedium
                    } else {
                        MaterialTheme.typography.displaySmall
                    }
                } else if (current == 0) {
                    MaterialTheme.typography.displayLarge
                } else {
                    MaterialTheme.typography.displayMedium
                },
        )
    }
}
