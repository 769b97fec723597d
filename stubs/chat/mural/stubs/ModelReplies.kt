// Stand-in for a text model's words, test and start time only: what OpenAIServer and HostedRoutes
// answer, computed from the request (the input's words, the schema's fields, the search query).
package chat.mural.stubs

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

object ModelReplies {
    /** A source found for a query: an http(s) URL built from it. */
    class Source(val title: String, val url: String)

    fun words(text: String): List<String> = Regex("""[\p{L}\p{N}']+""").findAll(text).map { it.value }.toList()

    /** The reply to [input]: its first line quoted, and the rest as the context it was used in. */
    fun text(instructions: String, input: String): String {
        val lines = input.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val head = lines.firstOrNull() ?: return "Nothing was asked (${words(instructions).size} words of instructions)."
        val context = lines.drop(1).joinToString(" ")
        return buildString {
            append("\"$head\"")
            if (context.isNotEmpty()) append(" — as used in \"$context\"")
            append(" (${words(head).size} word${if (words(head).size == 1) "" else "s"}).")
        }
    }

    /** Two sources for a search on [query]. */
    fun sources(query: String): List<Source> {
        val terms = words(query).ifEmpty { listOf("query") }
        val encoded = URLEncoder.encode(terms.joinToString(" "), Charsets.UTF_8)
        return listOf(
            Source("${terms.joinToString(" ")} — overview", "https://example.com/search?q=$encoded"),
            Source("${terms.first()} — latest", "https://example.org/news/${terms.joinToString("-").lowercase()}"),
        )
    }

    /** A value of [schema]'s shape built from [input]: every required (or listed) field filled. */
    fun fill(schema: JsonObject, input: String): JsonElement {
        val words = words(input).ifEmpty { listOf("nothing") }
        (schema["enum"] as? JsonArray)?.let { options ->
            return options[Math.floorMod(input.hashCode(), options.size)]
        }
        val type = when (val declared = schema["type"]) {
            is JsonArray -> declared.map { (it as JsonPrimitive).content }.firstOrNull { it != "null" }
            is JsonPrimitive -> declared.contentOrNull
            else -> if (schema["properties"] != null) "object" else "string"
        }
        fun bound(name: String) = (schema[name] as? JsonPrimitive)?.intOrNull
        return when (type) {
            "object" -> {
                val properties = schema["properties"] as? JsonObject ?: JsonObject(emptyMap())
                val names = (schema["required"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: properties.keys
                buildJsonObject {
                    names.forEach { name ->
                        put(name, fill(properties[name] as? JsonObject ?: JsonObject(emptyMap()), input))
                    }
                }
            }
            "array" -> {
                val count = words.size.coerceIn(bound("minItems") ?: 1, bound("maxItems") ?: 3)
                val items = schema["items"] as? JsonObject ?: JsonObject(emptyMap())
                buildJsonArray { repeat(count) { add(fill(items, words[it % words.size])) } }
            }
            "integer", "number" -> JsonPrimitive(words.size.coerceIn(bound("minimum") ?: Int.MIN_VALUE, bound("maximum") ?: Int.MAX_VALUE))
            "boolean" -> JsonPrimitive(words.size % 2 == 0)
            "null" -> JsonNull
            else -> JsonPrimitive(input.trim().take(bound("maxLength") ?: 200))
        }
    }
}
