/*
 * Serializable research brief for one query and language, with its source links and retrieval
 * time.
 */
package chat.mural.core

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class TopicBrief(
    val id: String = UUID.randomUUID().toString(),
    val languageID: String,
    var query: String,           // the topic we researched
    var text: String,
    var sources: List<SourceLink>,
    val retrievedAt: Double = nowSeconds(),
) {
    /**
     * Strict comparison: with retrievedAt 1000, the brief is fresh only while now is below 22600.
     */
    fun isFresh() = nowSeconds() - retrievedAt < 6 * 3600
}
