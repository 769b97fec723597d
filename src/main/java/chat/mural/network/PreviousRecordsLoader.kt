/*
 * Reads the records of the previous archive, which is fixed at construction.
 */
package chat.mural.network

import chat.mural.core.Archive
import chat.mural.core.CloudLearningData
import chat.mural.core.CloudLearningItem

internal class PreviousRecordsLoader(
    private val previous: Archive
) {
    /**
     * Delegates to CloudLearningData.records on each call, and keeps no result.
     */
    suspend fun execute(): List<CloudLearningItem> {
        return CloudLearningData.records(previous)
    }
}
