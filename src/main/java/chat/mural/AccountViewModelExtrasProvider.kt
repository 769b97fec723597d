/*
 * Supplies CreationExtras to MainActivity's lazy AccountViewModel lookup, which passes a null
 * producer, so the activity's defaults are used.
 */
package chat.mural

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class AccountViewModelExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {

    /**
     * A supplied producer takes priority. Without one, the activity's default extras are used.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
