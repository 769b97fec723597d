/*
 * Gives the lazy AccountViewModel lookup the activity's ViewModelStore, so the view model outlives
 * configuration changes.
 */
package chat.mural

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class AccountViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {

    /**
     * ViewModels created here live in the activity's store and share its lifetime.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
