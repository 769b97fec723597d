/*
 * Wraps CloudLearningData.records for the archive given at construction as a suspend step.
 */
package chat.mural.network

import chat.mural.core.Archive
import chat.mural.core.CloudLearningData
import chat.mural.core.CloudLearningItem

internal class ArchiveRecordsLoader(private val archive: Archive) {
    /**
     * Each call asks CloudLearningData.records again, and no result is kept.
     */
    suspend fun execute(): List<CloudLearningItem> {
        return CloudLearningData.records(archive)
    }
}
