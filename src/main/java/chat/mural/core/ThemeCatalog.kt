/*
 * Decodes a JSON theme catalog from at most 512 KiB of UTF-8 bytes, ignoring unknown keys, then
 * runs validate, which throws on the first broken rule and otherwise returns the same instance so
 * decode can return it directly.
 */
package chat.mural.core

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
data class ThemeCatalog(
    val schemaVersion: Int,
    val revision: Long,
    val updatedAt: String,
    val languages: Map<String, List<ConversationTheme>>,
) {
    fun validate(): ThemeCatalog {
        // The revision must stay below 2^53, so 9007199254740992 is rejected.
        require(schemaVersion == 1 && revision in 1..<(1L shl 53))
        require(languages.keys == setOf("nb", "es", "en", "fr", "de", "it", "pt", "zh", "sr", "el", "tl", "ja", "ko"))
        // Called only for its exception: an updatedAt that is not an ISO-8601 instant aborts
        // validation.
        Instant.parse(updatedAt)
        languages.values.forEach { themes ->
            require(themes.size in 1..100)
            // Ids must be unique within one language, not across languages.
            require(themes.map { it.id }.distinct().size == themes.size)
            themes.forEach { theme ->
                require(theme.id != "current" && theme.id.matches(Regex("[a-z0-9]+([.-][a-z0-9]+)*")))
                require(theme.symbol.matches(Regex("[a-z0-9]+(\\.[a-z0-9]+)*")) && theme.requiredProficiencyLevel in 0..3)
                // Each field must be non-blank, within its length cap, and free of C0 control
                // characters and DEL.
                listOf(theme.id to 64, theme.title to 120, theme.subtitle to 240, theme.symbol to 64, theme.category to 60, theme.situation to 4_000)
                    .forEach { (value, max) -> require(value.isNotBlank() && value.length <= max && value.none { it.code < 0x20 || it.code == 0x7F }) }
            }
        }
        return this
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        fun decode(bytes: ByteArray): ThemeCatalog {
            require(bytes.size <= 512 * 1024)
            return json.decodeFromString<ThemeCatalog>(bytes.toString(Charsets.UTF_8)).validate()
        }
    }
}
