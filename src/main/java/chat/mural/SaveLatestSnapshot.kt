/*
 * Saves the snapshot of the newest save request, which is read when run is called, not at
 * construction.
 */
package chat.mural

internal class SaveLatestSnapshot(
    private val model: MuralViewModel,
    private val latest: () -> MuralViewModel.SaveRequest,
) {
    suspend fun run() {
        model.repository.save(latest().snapshot)
    }
}
