/*
 * Callable, private to this file, that asks the minute-purchase view model to refresh.
 */
package chat.mural.ui

import chat.mural.MinutePurchaseViewModel

private class RefreshMinutePurchases(private val viewModel: MinutePurchaseViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
