// Stand-in for OpenAI's HTTP API (the personal key's host), test and start time only: a JDK
// HttpServer on loopback with the routes APIClient calls, in their documented shape. Every request
// must carry the key the server was given. `POST /v1/realtime/calls` (multipart sdp + session)
// answers with an SDP naming a RealtimePeer; `POST /v1/responses` answers from the input (a schema's
// fields, search sources built from the query), streamed as server-sent events when asked.
package chat.mural.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class OpenAIServer(val key: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The realtime calls made so far, newest last: a test speaks through them. */
    val peers = CopyOnWriteArrayList<RealtimePeer>()
    /** The bodies of the responses requests received. */
    val responses = CopyOnWriteArrayList<JsonObject>()

    /** The base URL to set as `mural.openAIBase`. */
    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it, "openai-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    runCatching { error(it, 500, "server_error", "The stand-in failed: ${e.message}") }
                }
            }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
        peers.forEach { it.close() }
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            return error(exchange, 401, "invalid_api_key", "Incorrect API key provided.")
        }
        val body = exchange.requestBody.readBytes().decodeToString()
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /v1/realtime/calls" -> call(exchange, body)
            "POST /v1/responses" -> respond(exchange, body)
            else -> error(exchange, 404, "unknown_url", "Unknown request URL: ${exchange.requestURI.path}")
        }
    }

    /** A WebRTC call from the multipart form's `sdp` (and `session`): 201 with the answer SDP and the call's Location. */
    private fun call(exchange: HttpExchange, body: String) {
        val form = form(exchange.requestHeaders.getFirst("Content-Type").orEmpty(), body)
        val offer = form["sdp"] ?: return error(exchange, 400, "missing_required_parameter", "Missing required parameter: 'sdp'.")
        val session = form["session"]?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
            ?: return error(exchange, 400, "invalid_value", "Invalid 'session'.")
        if (session.string("type") != "realtime" || session.string("model") == null) {
            return error(exchange, 400, "invalid_value", "The session needs type 'realtime' and a model.")
        }
        val peer = RealtimePeer(session)
        val answer = try {
            peer.answer(offer)
        } catch (e: IllegalArgumentException) {
            peer.close()
            return error(exchange, 400, "invalid_offer", e.message.orEmpty())
        }
        peers += peer
        exchange.responseHeaders.add("Location", "/v1/realtime/calls/rtc_${peer.sessionID.removePrefix("sess_")}")
        send(exchange, 201, "application/sdp", answer)
    }

    private fun respond(exchange: HttpExchange, body: String) {
        val request = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return error(exchange, 400, "invalid_json", "We could not parse the JSON body of your request.")
        // Any non-empty model name is accepted here, while the real API refuses a model it does
        // not know.
        val model = request.string("model") ?: return error(exchange, 400, "missing_required_parameter", "Missing required parameter: 'model'.")
        responses += request
        val instructions = request.string("instructions").orEmpty()
        // A message whose content is an array of parts, such as input_text items the real API also
        // accepts, reads here as an empty line, since only a string content or text field is
        // taken.
        val input = when (val value = request["input"]) {
            is JsonPrimitive -> value.content
            is JsonArray -> value.joinToString("\n") { item ->
                (item as? JsonObject)?.let { it.string("content") ?: it.string("text") }.orEmpty()
            }
            else -> return error(exchange, 400, "missing_required_parameter", "Missing required parameter: 'input'.")
        }
        val search = (request["tools"] as? JsonArray).orEmpty().any { (it as? JsonObject)?.string("type")?.startsWith("web_search") == true }
        val format = ((request["text"] as? JsonObject)?.get("format") as? JsonObject)
        val schema = format?.takeIf { it.string("type") == "json_schema" }?.let { it["schema"] as? JsonObject }
        val sources = if (search) ModelReplies.sources(input) else emptyList()
        val text = ModelReplies.answer(instructions, input, schema, sources)
        val id = "resp_" + UUID.randomUUID().toString().replace("-", "")
        val messageID = "msg_" + UUID.randomUUID().toString().replace("-", "")
        fun response(status: String, done: Boolean) = buildJsonObject {
            put("id", id)
            put("object", "response")
            put("created_at", System.currentTimeMillis() / 1000)
            put("status", status)
            put("model", model)
            putJsonArray("output") {
                if (!done) return@putJsonArray
                if (search) addJsonObject {
                    put("id", "ws_" + messageID.removePrefix("msg_"))
                    put("type", "web_search_call")
                    put("status", "completed")
                    putJsonObject("action") { put("type", "search"); put("query", input) }
                }
                addJsonObject {
                    put("id", messageID)
                    put("type", "message")
                    put("status", "completed")
                    put("role", "assistant")
                    putJsonArray("content") {
                        addJsonObject {
                            put("type", "output_text")
                            put("text", text)
                            putJsonArray("annotations") {
                                sources.forEach { source ->
                                    val start = text.indexOf(source.title).coerceAtLeast(0)
                                    addJsonObject {
                                        put("type", "url_citation")
                                        put("start_index", start)
                                        put("end_index", start + source.title.length)
                                        put("url", source.url)
                                        put("title", source.title)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (done) putJsonObject("usage") {
                // These counts are words of the instructions, input and reply, not the model
                // tokenizer's tokens that the real API reports.
                val inputTokens = ModelReplies.words(instructions + " " + input).size
                val outputTokens = ModelReplies.words(text).size
                put("input_tokens", inputTokens)
                put("output_tokens", outputTokens)
                put("total_tokens", inputTokens + outputTokens)
            }
        }
        if ((request["stream"] as? JsonPrimitive)?.contentOrNull != "true") {
            return send(exchange, 200, "application/json", response("completed", true).toString())
        }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        var sequence = 0
        fun event(type: String, fields: JsonObjectBuilder.() -> Unit) {
            val data = buildJsonObject { put("type", type); put("sequence_number", sequence++); fields() }
            exchange.responseBody.write("event: $type\ndata: $data\n\n".encodeToByteArray())
            exchange.responseBody.flush()
        }
        // Only four kinds of event are sent; the real stream also sends events such as
        // response.in_progress, response.output_item.added and response.content_part.added around
        // the deltas.
        event("response.created") { put("response", response("in_progress", false)) }
        Regex("""\S+\s*""").findAll(text).forEach { piece ->
            event("response.output_text.delta") {
                put("item_id", messageID)
                put("output_index", 0)
                put("content_index", 0)
                put("delta", piece.value)
            }
        }
        event("response.output_text.done") {
            put("item_id", messageID)
            put("output_index", 0)
            put("content_index", 0)
            put("text", text)
        }
        event("response.completed") { put("response", response("completed", true)) }
    }

    /** The fields of a multipart/form-data body. */
    private fun form(contentType: String, body: String): Map<String, String> {
        val boundary = contentType.substringAfter("boundary=", "").trim('"').ifEmpty { return emptyMap() }
        return body.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("""name="([^"]+)"""").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
    }

    private fun error(exchange: HttpExchange, status: Int, code: String, message: String) {
        val body = buildJsonObject {
            putJsonObject("error") {
                put("message", message)
                put("type", "invalid_request_error")
                put("param", null as String?)
                put("code", code)
            }
        }
        send(exchange, status, "application/json", body.toString())
    }

    private fun send(exchange: HttpExchange, status: Int, contentType: String, body: String) {
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

    companion object {
        /** The server [start] started; a test saves its [key] as the personal key. */
        @Volatile
        var current: OpenAIServer? = null
            private set

        /** Starts the server once, with a key of its own; returns its base URL. */
        @Synchronized
        fun start(): String = (current ?: OpenAIServer("sk-stand-in-" + UUID.randomUUID().toString().replace("-", "")).also { current = it }).url
    }
}
