/*
 * Serializable archive holding a schema version (default 2), session records, optional saved words
 * (null by default) and preferences.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
data class Archive(
    var schemaVersion: Int = 2,
    var sessions: List<SessionRecord> = mutableListOf(),
    var savedWords: List<SavedLearningWord>? = null,
    var preferences: Preferences = Preferences(),
)
