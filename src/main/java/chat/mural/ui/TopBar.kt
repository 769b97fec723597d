/*
 * Draws the top bar as a full-width row, padded below the status bar, with the brand at the start
 * and a settings button at the end. Tapping the button sets the caller's showSettings flag to
 * true, and that flag is what opens settings.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import chat.mural.R

@Composable
internal fun TopBar(showSettings: MutableState<Boolean>) {
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Brand()
        // Weight 1f lets the spacer take all leftover width, which pushes the button to the end
        // even with Arrangement.Start.
        Spacer(Modifier.weight(1f))
        SoftRoundButton(
            MuralSymbol.Settings,
            stringResource(R.string.settings_tab_title),
            { showSettings.value = true },
            Modifier.testTag("tab-settings"),
            size = 44.dp,
        )
    }
}
