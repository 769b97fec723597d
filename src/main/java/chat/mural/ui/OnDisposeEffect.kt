package chat.mural.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes [observer] from [owner]'s lifecycle when the composition leaves. */
internal class OnDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this, the observer stays registered on the owner's lifecycle after the composition
     * leaves.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
