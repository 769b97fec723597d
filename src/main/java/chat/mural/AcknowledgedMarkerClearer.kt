/*
 * Asks the view model to clear one owner's acknowledged guest marker.
 */
package chat.mural

internal class AcknowledgedMarkerClearer(
    private val model: MuralViewModel,
) {
    suspend fun clear(owner: String) {
        model.clearAcknowledgedGuestMarker(owner)
    }
}
