/*
 * Loads the stored learning snapshot and pairs it with whether the credentials hold a key.
 */
package chat.mural

internal class SnapshotPairLoader(
    private val model: MuralViewModel,
) {
    fun load(): Pair<LearningSnapshot, Boolean> =
        model.repository.load() to model.credentials.hasKey
}
