/*
 * Merges a fixed list of records into an archive via CloudLearningData.apply.
 */
package chat.mural.network

import chat.mural.core.Archive
import chat.mural.core.CloudLearningData
import chat.mural.core.CloudLearningItem

internal class LocalApply(
    private val archive: Archive,
    private val records: List<CloudLearningItem>
) {
    /**
     * Both inputs are fixed at construction, so repeated calls pass identical arguments.
     */
    suspend fun execute(): Archive {
        return CloudLearningData.apply(archive, records)
    }
}
