package chat.mural.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Label of a settings choice, drawn semi-bold when it is the selected one. */
internal class SettingsChoiceRowLabel(
    private val id: String,
    private val selected: String,
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        // Selection is exact string equality between id and selected, so ids differing only in
        // case render normal weight.
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (id == selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
