/*
 * Draws a dismiss button that clears the current error and then opens settings by setting the
 * caller-owned showSettings flag to true.
 */
package chat.mural.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import chat.mural.MuralViewModel
import chat.mural.R

@Composable
internal fun ErrorDismissButton(viewModel: MuralViewModel, showSettings: MutableState<Boolean>) {
    MuralTextButton(
        {
            viewModel.dismissError()
            showSettings.value = true
        },
        text = { Text(stringResource(R.string.dismiss)) },
    )
}
