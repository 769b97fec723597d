/*
 * Holds one cloud record: a kind and an id that form its key, a version, a deletion flag and a
 * JSON payload.
 */
package chat.mural.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CloudLearningItem(
    val kind: String,
    val id: String,
    var version: Long = 0,
    val deleted: Boolean = false,
    val payload: JsonElement? = null,
) {
    val key: String get() = "$kind/$id"
}
