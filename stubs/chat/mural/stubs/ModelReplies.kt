// Stand-in for a text model's words, test and start time only: what OpenAIServer and HostedRoutes
// answer, computed from the request (the input's words, the schema's fields, the search query).
package chat.mural.stubs

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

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

    /** The model's text: a value of [schema] when one is given, a summary of [sources] for a search, else a reply. */
    fun answer(instructions: String, input: String, schema: JsonObject?, sources: List<Source>): String = when {
        schema != null -> structured(schema, input).toString()
        sources.isNotEmpty() -> "Found ${sources.size} sources on \"${input.trim()}\": " + sources.joinToString("; ") { it.title } + "."
        else -> text(instructions, input)
    }

    /**
     * A value of [schema] for [input]; a passage to assess (`{"languageID", "fragments":[{"id","text"}]}`)
     * has its fields filled from the fragments' text, and each fragment's words as independent-use
     * evidence quoted from that fragment.
     */
    private fun structured(schema: JsonObject, input: String): JsonElement {
        val passage = runCatching { Json.parseToJsonElement(input).jsonObject }.getOrNull() ?: return fill(schema, input)
        val fragments = passage["fragments"] as? JsonArray ?: return fill(schema, input)
        val filled = fill(schema, fragments.joinToString(" ") { it.jsonObject["text"]!!.jsonPrimitive.content })
        val language = passage["languageID"]?.jsonPrimitive?.content.orEmpty()
        val evidence = fragments.map { it.jsonObject }.flatMap { fragment ->
            val text = fragment["text"]!!.jsonPrimitive.content
            words(text).map { word ->
                buildJsonObject {
                    put("language", language); put("lemma", word.lowercase()); put("meaning", "the word \"$word\"")
                    put("form", word); put("quote", text.trim()); put("kind", "independent"); put("confidence", 0.9)
                    put("sourceIDs", buildJsonArray { add(fragment["id"]!!) })
                }
            }
        }.take(12)
        // The "words" array is added whatever the schema lists, whereas a strict json_schema reply
        // from the real Responses API holds only the schema's own properties.
        return JsonObject(filled.jsonObject + ("words" to JsonArray(evidence)))
    }

    /** A value of [schema]'s shape built from [input]: every required (or listed) field filled. */
    private fun fill(schema: JsonObject, input: String): JsonElement {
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
