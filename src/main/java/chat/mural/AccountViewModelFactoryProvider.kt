/*
 * Supplies the activity's default factory to the lazy AccountViewModel lookup, so this
 * AndroidViewModel can be built with the Application.
 */
package chat.mural

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class AccountViewModelFactoryProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {

    /**
     * Asked on each call, so the activity's current default factory is returned.
     */
    override fun invoke(): ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
