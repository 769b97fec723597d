/*
 * Collects the controller's guest state flow into the view model, and run suspends for as long as
 * that collection lasts.
 */
package chat.mural

import chat.mural.core.GuestMinuteController

internal class GuestStateWatcher(
    private val controller: GuestMinuteController,
    private val model: MuralViewModel,
) {
    suspend fun run() {
        controller.state.collect(GuestStateCollector(model))
    }
}
