/*
 * Wraps the view model's error dismissal as a no-argument callable.
 */
package chat.mural.ui

import chat.mural.MuralViewModel

internal class DismissError(private val viewModel: MuralViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
