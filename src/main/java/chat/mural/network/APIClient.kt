/*
 * Sends the learner's own OpenAI key with every request: a multipart SDP offer starts a Realtime
 * call, and the responses endpoint answers helper tasks in one body or as a server-sent event
 * stream. Every call goes through post, which builds the authorised request and fails early
 * without a key, and execute, which runs it on the IO dispatcher and turns error statuses into
 * APIException.Http. Bodies then pass through parse and decode, which gather the output text,
 * cited sources and usage counts into an APIResult. One OkHttpClient is shared by all instances.
 */
package chat.mural.network

import chat.mural.core.SourceLink
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * OpenAI's HTTP API on the learner's own key: a Realtime call from an SDP offer, and text responses
 * (optionally searching the web, optionally to a JSON schema, optionally streamed).
 */
class APIClient(private val key: () -> String?) : LiveSessionProvider, TeachingClient {
    /**
     * Errors raised here; Http keeps the status and the error's code or type from the body, which
     * may be null.
     */
    sealed class APIException(message: String) : Exception(message) {
        data object InvalidResponse : APIException("Invalid response")
        data object MissingKey : APIException("No API key")
        class Http(val status: Int, val code: String?) : APIException("HTTP $status ${code.orEmpty()}")
    }

    override suspend fun createLiveSession(request: LiveSessionRequest): LiveSessionConnection {
        // The session config sent with the offer names only the call type and the model.
        val session = buildJsonObject {
            put("type", "realtime")
            put("model", REALTIME_MODEL)
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("sdp", request.sdp)
            .addFormDataPart("session", session.toString())
            .build()
        // The answer must look like SDP, which starts with "v="; anything else, an empty body
        // included, is InvalidResponse.
        return execute(post("/v1/realtime/calls", body)) { response ->
            val answer = response.body?.string()?.takeIf { it.startsWith("v=") } ?: throw APIException.InvalidResponse
            // The call's id is the last segment of its Location.
            LiveSessionConnection(answer, response.header("Location")?.substringAfterLast('/'))
        }
    }

    override suspend fun respond(
        instructions: String,
        input: String,
        schema: JsonObject?,
        search: Boolean,
        purpose: HelperPurpose?,
    ): APIResult = execute(post("/v1/responses", responseBody(purpose, instructions, input, schema, search, false))) { response ->
        decode(parse(response.body?.string()))
    }

    /** Streams the reply's text deltas; [onText] gets the whole text so far, on the caller's context. */
    override suspend fun streamMeaning(
        instructions: String,
        input: String,
        onText: (String) -> Unit,
    ): APIResult {
        // The caller's context without its Job, so onText runs on the caller's dispatcher while
        // the job of the IO block stays in charge of cancellation.
        val callbacks = currentCoroutineContext().minusKey(Job)
        return execute(post("/v1/responses", responseBody(HelperPurpose.MEANING, instructions, input, null, false, true))) { response ->
            val source = response.body?.source() ?: throw APIException.InvalidResponse
            var text = ""
            var result: APIResult? = null
            // Reads lines until response.completed gives the result; a stream that ends first
            // throws InvalidResponse.
            while (result == null) {
                val line = source.readUtf8Line() ?: throw APIException.InvalidResponse
                // Skips event names, blank separators and every other line that is not data.
                if (!line.startsWith("data:")) continue
                val event = parse(line.removePrefix("data:").trim())
                // Event types not listed fall through and are ignored.
                when (event.string("type")) {
                    "response.output_text.delta" -> {
                        // Deltas build up, so deltas "Hel" and "lo" send onText "Hel" and then
                        // "Hello".
                        text += event.string("delta") ?: throw APIException.InvalidResponse
                        withContext(callbacks) { onText(text) }
                    }
                    "response.completed" -> result = decode(event["response"] as? JsonObject ?: throw APIException.InvalidResponse)
                    "response.failed", "response.incomplete", "error" -> throw APIException.InvalidResponse
                }
            }
            result
        }
    }

    /** A responses request; the instructions begin with the [purpose]'s task, which OpenAI isn't sent otherwise. */
    private fun responseBody(purpose: HelperPurpose?, instructions: String, input: String, schema: JsonObject?, search: Boolean, stream: Boolean) =
        buildJsonObject {
            put("model", TEXT_MODEL)
            // The task line and the instructions are joined by a blank line; with no purpose only
            // the instructions are sent.
            put("instructions", listOfNotNull(purpose?.let(::task), instructions).joinToString("\n\n"))
            put("input", input)
            if (search) putJsonArray("tools") { addJsonObject { put("type", "web_search") } }
            // With a schema, the model is asked for JSON matching it under the name result.
            if (schema != null) {
                putJsonObject("text") {
                    putJsonObject("format") {
                        put("type", "json_schema")
                        put("name", "result")
                        put("schema", schema)
                    }
                }
            }
            if (stream) put("stream", true)
        }.toString().toRequestBody(JSON)

    private fun post(path: String, body: RequestBody): Request {
        // A null or blank key throws MissingKey before any network work.
        val key = key()?.takeIf { it.isNotBlank() } ?: throw APIException.MissingKey
        return Request.Builder()
            .url("${Endpoints.openAIBase}$path")
            .header("Authorization", "Bearer $key")
            .post(body)
            .build()
    }

    /** Runs [request] off the main thread; a status outside 2xx becomes [APIException.Http] with the error's code. */
    private suspend fun <T> execute(request: Request, read: suspend (Response) -> T): T = withContext(Dispatchers.IO) {
        // use closes the response once read returns, so read must finish with the body inside this
        // block.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // An error body that won't parse leaves the code null instead of hiding the
                // status.
                val error = runCatching { parse(response.body?.string())["error"]?.jsonObject }.getOrNull()
                throw APIException.Http(response.code, error?.string("code") ?: error?.string("type"))
            }
            read(response)
        }
    }

    /** The output text, its URL citations as sources, and the token and search counts. */
    private fun decode(response: JsonObject): APIResult {
        val output = response["output"]?.jsonArray ?: throw APIException.InvalidResponse
        // Only message items give text; web_search_call items are only counted in usage.
        val messages = output.map { it.jsonObject }.filter { it.string("type") == "message" }
        val parts = messages.flatMap { it["content"]?.jsonArray.orEmpty() }.map { it.jsonObject }
            .filter { it.string("type") == "output_text" }
        // Text parts are joined with no separator, and an empty result counts as invalid.
        val text = parts.joinToString("") { it.string("text").orEmpty() }.ifEmpty { throw APIException.InvalidResponse }
        // Sources come from url_citation annotations, titled by their URL when no title is given,
        // and a URL cited twice is kept once.
        val sources = parts.flatMap { it["annotations"]?.jsonArray.orEmpty() }.map { it.jsonObject }
            .filter { it.string("type") == "url_citation" }
            .map { SourceLink(it.string("title") ?: it.string("url").orEmpty(), it.string("url").orEmpty()) }
            .distinctBy { it.url }
        // Missing usage or token counts fall back to zero.
        val usage = response["usage"] as? JsonObject
        return APIResult(
            text,
            sources,
            APIUsage(
                input = usage?.get("input_tokens")?.jsonPrimitive?.intOrNull ?: 0,
                output = usage?.get("output_tokens")?.jsonPrimitive?.intOrNull ?: 0,
                searches = output.count { (it as? JsonObject)?.string("type") == "web_search_call" },
            ),
        )
    }

    /**
     * A null body and a non-object body both become InvalidResponse, since runCatching also
     * catches the !! failure.
     */
    private fun parse(text: String?): JsonObject =
        runCatching { Json.parseToJsonElement(text!!).jsonObject }.getOrNull() ?: throw APIException.InvalidResponse

    /**
     * Gives null for a missing field, a non-primitive value or JSON null.
     */
    private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

    /** What a helper call asks for, in one plain line. */
    private fun task(purpose: HelperPurpose): String = when (purpose) {
        HelperPurpose.MEANING -> "Give the meaning of the first line's word as it is used in the second line, in the meaning language."
        HelperPurpose.TOPIC -> "Write a short brief on the query, with its sources."
        HelperPurpose.HELP -> "Help the learner go on with the talk so far, in the meaning language."
        HelperPurpose.ASSESSMENT -> "Assess the learner's passage against the schema and the levels below."
    }

    private companion object {
        const val REALTIME_MODEL = "gpt-realtime"
        const val TEXT_MODEL = "gpt-4.1-mini"
        val JSON = "application/json".toMediaType()
        /**
         * A 120-second read timeout, on one client shared by every APIClient so its connections
         * are pooled.
         */
        val http = OkHttpClient.Builder().readTimeout(120, TimeUnit.SECONDS).build()
    }
}
