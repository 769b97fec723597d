/*
 * Picks the resend button's text from the remaining countdown.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.res.stringResource
import chat.mural.R

@Composable
internal fun RowScope.ResendLabel(resendSeconds: MutableIntState) {
    // Any positive count picks the waiting text with that number filled in; zero or below picks
    // the plain resend text.
    val label = if (resendSeconds.intValue > 0) {
        stringResource(R.string.password_reset_resend_wait, resendSeconds.intValue)
    } else {
        stringResource(R.string.password_reset_resend)
    }
    Text(label)
}
