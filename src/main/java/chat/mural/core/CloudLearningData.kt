/*
 * Converts an Archive to and from a flat list of cloud records, and normalizes JSON so payloads
 * can be compared. records flattens sessions, saved words and hidden words into items. apply
 * rebuilds those three parts from the items that are not deleted and keeps every other field of
 * the given archive. Both share the json instance, which writes default values and skips unknown
 * keys when decoding.
 */
package chat.mural.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

object CloudLearningData {
    /**
     * With encodeDefaults, fields left at their default still appear in encoded payloads, so two
     * encodings of equal objects carry the same keys.
     */
    val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    // Drops null object fields and turns non-string numbers into doubles so equal payloads compare equal.
    fun comparable(value: JsonElement?): JsonElement? = when (value) {
        is JsonObject -> JsonObject(value.filterValues { it != JsonNull }.mapValues { (_, item) -> comparable(item)!! })
        is JsonArray -> JsonArray(value.map { comparable(it) ?: JsonNull })
        // Null inside an array comes back as JsonNull, keeping positions. For example,
        // {"a":1,"b":null} becomes {"a":1.0}.
        JsonNull -> null
        is JsonPrimitive -> if (!value.isString && value.doubleOrNull != null) JsonPrimitive(value.doubleOrNull!!) else value
        else -> value
    }

    /**
     * Session ids and their topic ids are lowercased in both the item id and the payload, so keys
     * do not depend on case.
     */
    fun records(archive: Archive): List<CloudLearningItem> = buildList {
        archive.sessions.forEach { session ->
            add(
                CloudLearningItem(
                    kind = "session",
                    id = session.id.lowercase(),
                    payload = json.encodeToJsonElement(
                        session.copy(
                            id = session.id.lowercase(),
                            topics = session.topics.map { it.copy(id = it.id.lowercase()) }.toMutableList(),
                        ),
                    ),
                ),
            )
        }
        archive.savedWords.orEmpty().forEach { word ->
            add(
                CloudLearningItem(
                    kind = "word",
                    id = word.id.lowercase(),
                    payload = json.encodeToJsonElement(word.copy(id = word.id.lowercase())),
                ),
            )
        }
        // Hidden words keep their case and are deduplicated, so each key appears once. The payload
        // is a constant marker.
        archive.preferences.hiddenWords.distinct().forEach { word ->
            add(CloudLearningItem(kind = "hiddenWord", id = word, payload = buildJsonObject { put("hidden", true) }))
        }
    }

    /**
     * Item order sets the order of sessions and words. A session or word item with a null payload
     * makes the !! throw.
     */
    fun apply(archive: Archive, records: List<CloudLearningItem>): Archive {
        val sessions = records.filter { it.kind == "session" && !it.deleted }
            .map { json.decodeFromJsonElement<SessionRecord>(it.payload!!) }
            .toMutableList()
        val words = records.filter { it.kind == "word" && !it.deleted }
            .map { json.decodeFromJsonElement<SavedLearningWord>(it.payload!!) }
        val hiddenWords = records.filter { it.kind == "hiddenWord" && !it.deleted }.map { it.id }
        // The rebuilt archive is encoded and then decoded through ArchiveCodec rather than
        // returned as built.
        return ArchiveCodec.decode(
            ArchiveCodec.encode(
                archive.copy(
                    sessions = sessions,
                    savedWords = words,
                    preferences = archive.preferences.copy(hiddenWords = hiddenWords),
                ),
            ),
        )
    }
}
