/*
 * Wraps the view model's minute-access dismissal as a no-argument callable.
 */
package chat.mural.ui

import chat.mural.MuralViewModel

internal class DismissMinuteAccess(private val viewModel: MuralViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissMinuteAccess()
    }
}
