/*
 * Draws a dismiss button that clears the current error, refreshes the account and then opens the
 * account view through caller-owned state.
 */
package chat.mural.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import chat.mural.AccountViewModel
import chat.mural.MuralViewModel
import chat.mural.R

@Composable
internal fun ErrorDismissAndRefreshButton(
    viewModel: MuralViewModel,
    account: AccountViewModel,
    showAccount: MutableState<Boolean>,
) {
    MuralTextButton(
        {
            viewModel.dismissError()
            account.refresh()
            // Setting this shared flag is what shows the account view; the caller holds and reads
            // the state.
            showAccount.value = true
        },
        text = { Text(stringResource(R.string.dismiss)) },
    )
}
