/*
 * Stores each guest minute state the flow emits on the view model, replacing the previous one.
 */
package chat.mural

import chat.mural.core.GuestMinuteState

import kotlinx.coroutines.flow.FlowCollector

internal class GuestStateCollector(
    private val model: MuralViewModel,
) : FlowCollector<GuestMinuteState> {
    override suspend fun emit(value: GuestMinuteState) {
        model.guestState = value
    }
}
