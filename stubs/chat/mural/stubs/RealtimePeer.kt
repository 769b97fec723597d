// Stand-in for the Realtime model behind an SDP answer (OpenAI's Realtime API over WebRTC), test and
// start time only. It listens on a loopback port that its answer names, takes the data channel the
// org.webrtc stand-in connects there, and answers the client's events (session.update,
// conversation.item.create, response.create) with the documented server events; the assistant's
// transcript is computed from what it was sent. Audio can't be spoken in a JVM: a test calls
// [RealtimePeer.speak] to have the user "say" something.
package chat.mural.stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The data channel on the loopback wire: each message is a 4-byte big-endian length and its bytes. */
object DataChannelWire {
    fun write(output: OutputStream, bytes: ByteArray) {
        DataOutputStream(output).apply {
            writeInt(bytes.size)
            write(bytes)
            flush()
        }
    }

    /** The next message, or null when the other side closed. */
    fun read(input: InputStream): ByteArray? {
        val data = DataInputStream(input)
        val size = try {
            data.readInt()
        } catch (e: EOFException) {
            return null
        }
        return ByteArray(size).also { data.readFully(it) }
    }
}

class RealtimePeer(
    /** The session configuration the call was created with (model, instructions, ...). */
    session: JsonObject = JsonObject(emptyMap()),
    /** Called once when the data channel's connection ends, from either side. */
    private val onClosed: () -> Unit = {},
) : Closeable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val ids = AtomicInteger()
    private val closed = AtomicInteger()
    @Volatile
    private var socket: Socket? = null

    /** The session as configured so far (merged session.update fields). */
    @Volatile
    var session: JsonObject = JsonObject(session + mapOf("id" to JsonPrimitive("sess_" + UUID.randomUUID().toString().take(12)), "type" to JsonPrimitive("realtime")))
        private set
    /** Every client event received, in order. */
    val received = CopyOnWriteArrayList<JsonObject>()
    /** The conversation's items, in order. */
    val items = CopyOnWriteArrayList<JsonObject>()

    val sessionID: String get() = (session["id"] as JsonPrimitive).content

    init {
        Thread({ serve() }, "realtime-peer").apply { isDaemon = true }.start()
    }

    /** The SDP answer to [offer]: its media sections accepted, and this peer's loopback candidate. */
    fun answer(offer: String): String {
        require(offer.startsWith("v=0") && "m=application" in offer && "webrtc-datachannel" in offer) { "Not a data-channel offer" }
        val media = offer.lines().dropWhile { !it.startsWith("m=") }
            .filter { it.isNotBlank() && !it.startsWith("a=candidate") && it != "a=end-of-candidates" && it != "a=sendrecv" }
        return buildString {
            append("v=0\r\no=- ${UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE} 2 IN IP4 ${server.inetAddress.hostAddress}\r\ns=-\r\nt=0 0\r\n")
            media.forEach {
                append(it).append("\r\n")
                if (it.startsWith("m=audio")) append("a=sendrecv\r\n")
            }
            append("a=candidate:1 1 tcp 2130706431 ${server.inetAddress.hostAddress} ${server.localPort} typ host tcptype passive\r\n")
            append("a=end-of-candidates\r\n")
        }
    }

    /** The user says [text]: the turn is committed, transcribed, and answered, as server VAD does. */
    @Synchronized
    fun speak(text: String) {
        val itemID = nextID("item")
        send("input_audio_buffer.speech_started") { put("audio_start_ms", 0); put("item_id", itemID) }
        // Speech times come from the text at 60 ms a character ("hello" ends at 300), because no
        // audio is heard; the real API takes them from the audio buffer.
        send("input_audio_buffer.speech_stopped") { put("audio_end_ms", text.length * 60); put("item_id", itemID) }
        send("input_audio_buffer.committed") { put("previous_item_id", items.lastOrNull()?.get("id") ?: JsonPrimitive(null as String?)); put("item_id", itemID) }
        val item = buildJsonObject {
            put("id", itemID)
            put("type", "message")
            put("status", "completed")
            put("role", "user")
            putJsonArray("content") { add(buildJsonObject { put("type", "input_audio"); put("transcript", text) }) }
        }
        added(item)
        send("conversation.item.input_audio_transcription.completed") {
            put("item_id", itemID)
            put("content_index", 0)
            put("transcript", text)
        }
        respond()
    }

    /** Ends the call: the client sees its data channel close. */
    override fun close() {
        runCatching { socket?.close() }
        runCatching { server.close() }
        if (socket == null && closed.getAndIncrement() == 0) onClosed()
    }

    private fun serve() {
        val socket = try {
            server.accept()
        } catch (e: IOException) {
            return
        } finally {
            runCatching { server.close() }
        }
        this.socket = socket
        try {
            send("session.created") { put("session", session) }
            while (true) {
                val bytes = DataChannelWire.read(socket.getInputStream()) ?: break
                val event = runCatching { Json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrNull()
                if (event == null) {
                    error("invalid_json", "The event is not a JSON object.")
                    continue
                }
                received += event
                handle(event)
            }
        } catch (e: IOException) {
        } finally {
            runCatching { socket.close() }
            if (closed.getAndIncrement() == 0) onClosed()
        }
    }

    @Synchronized
    private fun handle(event: JsonObject) {
        // The settings a response.create carries in its own response object are ignored here,
        // whereas the real API applies them to that one response.
        when (event.string("type")) {
            "session.update" -> {
                val update = event["session"] as? JsonObject ?: return error("missing_session", "session.update needs a session.")
                session = JsonObject(session + update)
                send("session.updated") { put("session", session) }
            }
            "conversation.item.create" -> {
                val item = event["item"] as? JsonObject ?: return error("missing_item", "conversation.item.create needs an item.")
                // The item is always appended at the end and any previous_item_id in the event is
                // ignored, whereas the real API inserts the item after the one named.
                added(JsonObject(item + mapOf("id" to (item["id"] ?: JsonPrimitive(nextID("item"))), "status" to JsonPrimitive("completed"))))
            }
            "response.create" -> respond()
            else -> error("invalid_event", "Unknown event type: ${event.string("type")}")
        }
    }

    private fun added(item: JsonObject) {
        val previous = items.lastOrNull()?.get("id") ?: JsonPrimitive(null as String?)
        items += item
        send("conversation.item.added") { put("previous_item_id", previous); put("item", item) }
        send("conversation.item.done") { put("previous_item_id", previous); put("item", item) }
    }

    /** The assistant's turn, computed from the conversation, streamed as transcript deltas. */
    private fun respond() {
        val transcript = reply()
        val responseID = nextID("resp")
        val itemID = nextID("item")
        fun item(status: String, content: JsonArray) = buildJsonObject {
            put("id", itemID)
            put("type", "message")
            put("status", status)
            put("role", "assistant")
            put("content", content)
        }
        send("response.created") { putJsonObject("response") { put("id", responseID); put("object", "realtime.response"); put("status", "in_progress") } }
        send("response.output_item.added") { put("response_id", responseID); put("output_index", 0); put("item", item("in_progress", JsonArray(emptyList()))) }
        // Only transcript events are streamed: no audio goes to the client, and the
        // response.content_part.added and response.content_part.done events the real API sends are
        // never sent.
        Regex("""\S+\s*""").findAll(transcript).forEach { word ->
            send("response.output_audio_transcript.delta") {
                put("response_id", responseID)
                put("item_id", itemID)
                put("output_index", 0)
                put("content_index", 0)
                put("delta", word.value)
            }
        }
        send("response.output_audio_transcript.done") {
            put("response_id", responseID)
            put("item_id", itemID)
            put("output_index", 0)
            put("content_index", 0)
            put("transcript", transcript)
        }
        val done = item("completed", buildJsonArray { add(buildJsonObject { put("type", "output_audio"); put("transcript", transcript) }) })
        items += done
        send("response.output_item.done") { put("response_id", responseID); put("output_index", 0); put("item", done) }
        send("response.done") {
            putJsonObject("response") {
                put("id", responseID)
                put("object", "realtime.response")
                put("status", "completed")
                putJsonArray("output") { add(done) }
            }
        }
    }

    /** What the partner says: an answer to the user's last words, or an opening in the session's language. */
    private fun reply(): String {
        val last = items.lastOrNull() ?: return opening()
        if (last.string("role") != "user") return opening()
        val said = text(last)
        val longest = Regex("""[\p{L}\p{N}']+""").findAll(said).map { it.value }.maxByOrNull { it.length }
        return "You said: \"$said\"." + (longest?.let { " Tell me more about \"$it\"." } ?: "")
    }

    private fun opening(): String {
        val language = ((session["audio"] as? JsonObject)?.get("input") as? JsonObject)
            ?.let { (it["transcription"] as? JsonObject)?.string("language") }
        val earlier = items.filter { it.string("type") == "message" }
        val said = earlier.lastOrNull()?.let { text(it) }
        return buildString {
            append("Hello")
            language?.let { append(" ($it)") }
            append("! ")
            append(if (said == null) "What shall we talk about?" else "We said ${earlier.size} things so far; last: \"$said\".")
        }
    }

    private fun text(item: JsonObject): String =
        (item["content"] as? JsonArray).orEmpty().mapNotNull { part ->
            (part as? JsonObject)?.let { it.string("text") ?: it.string("transcript") }
        }.joinToString(" ")

    private fun error(code: String, message: String) {
        send("error") { putJsonObject("error") { put("type", "invalid_request_error"); put("code", code); put("message", message) } }
    }

    private fun send(type: String, fields: JsonObjectBuilder.() -> Unit) {
        val event = buildJsonObject {
            put("type", type)
            put("event_id", nextID("event"))
            fields()
        }
        val socket = socket ?: return
        try {
            synchronized(socket) { DataChannelWire.write(socket.getOutputStream(), event.toString().encodeToByteArray()) }
        } catch (e: IOException) {
        }
    }

    private fun nextID(prefix: String) = "${prefix}_${sessionIDPart()}${ids.incrementAndGet()}"

    private fun sessionIDPart() = (session["id"] as? JsonPrimitive)?.content?.takeLast(4).orEmpty()

    private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull
}
