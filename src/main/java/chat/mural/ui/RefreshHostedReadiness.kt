/*
 * Wraps the view model's hosted-readiness refresh as a no-argument callable.
 */
package chat.mural.ui

import chat.mural.MuralViewModel

internal class RefreshHostedReadiness(private val viewModel: MuralViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshHostedReadiness()
    }
}
