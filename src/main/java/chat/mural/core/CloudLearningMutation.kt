/*
 * Serializable record of one change to a learning item, with a mutable base version.
 */
package chat.mural.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CloudLearningMutation(val kind: String, val id: String, val payload: JsonElement?, var baseVersion: Long) {
    /**
     * For example, kind word and id 7 give word/7.
     */
    val key: String get() = "$kind/$id"
}
