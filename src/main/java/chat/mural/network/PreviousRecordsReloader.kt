/*
 * Loads the records of the previous archive, given at construction, through
 * CloudLearningData.records.
 */
package chat.mural.network

import chat.mural.core.Archive
import chat.mural.core.CloudLearningData
import chat.mural.core.CloudLearningItem

internal class PreviousRecordsReloader(private val previous: Archive) {
    /**
     * Nothing is cached, so each call reads the records afresh.
     */
    suspend fun execute(): List<CloudLearningItem> {
        return CloudLearningData.records(previous)
    }
}
