/*
 * Feeds the cloud theme catalog flow into the view model for as long as run keeps collecting.
 */
package chat.mural

import chat.mural.network.CloudThemes

internal class ThemeCatalogWatcher(
    private val themes: CloudThemes,
    private val model: MuralViewModel,
) {
    suspend fun run() {
        themes.catalog.collect(ThemeCatalogCollector(model))
    }
}
