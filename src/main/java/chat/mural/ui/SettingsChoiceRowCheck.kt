/*
 * Wraps a composable that draws a 17dp MuralIcon check when the instance is invoked inside
 * composition.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Check mark shown only next to the selected settings choice. */
internal class SettingsChoiceRowCheck(
    private val id: String,
    private val selected: String,
) {
    @Composable
    operator fun invoke() {
        // Exact string equality decides the match, and any other id emits nothing.
        if (id == selected) {
            MuralIcon(
                symbol = MuralSymbol.Check,
                modifier = Modifier.size(17.dp),
            )
        }
    }
}
