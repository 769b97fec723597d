/*
 * Wraps the view model's report dismissal as a no-argument callable.
 */
package chat.mural.ui

import chat.mural.MuralViewModel

internal class DismissReport(private val viewModel: MuralViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissReport()
    }
}
