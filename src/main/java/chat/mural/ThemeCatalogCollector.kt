/*
 * Stores each theme catalog the flow emits on the view model; an emitted null also sets the
 * model's catalog to null.
 */
package chat.mural

import chat.mural.core.ThemeCatalog

import kotlinx.coroutines.flow.FlowCollector

internal class ThemeCatalogCollector(
    private val model: MuralViewModel,
) : FlowCollector<ThemeCatalog?> {
    override suspend fun emit(value: ThemeCatalog?) {
        model.themeCatalog = value
    }
}
