// Stands in for the managed API's hosted talks (part of BuildConfig.MANAGED_API_ORIGIN), test and start
// time only: hosted live sessions on an account's minutes, their leases, helper calls charged to a
// running session, and the capability check. Registered into ManagedServer; a lease holds the
// account's minutes there and the time it ran comes off the balance when it closes.
//
//   POST /v1/hosted/sessions               {sdp, locale, durationMillis?} → {sessionID, sdp, paid, reservedMilliseconds}
//   GET  /v1/hosted/sessions/{id}          → {state: "open" | "closed"}
//   POST /v1/hosted/sessions/{id}/close    → {state: "closed"}
//   POST /v1/hosted/sessions/{id}/helper   {requestID, purpose, instructions, input, schema?, search, stream}
//        → {id, text, sources, usage}, or with stream an NDJSON stream of mural.meaning.delta {delta}
//          events ending in mural.meaning.completed {result}
//   GET  /v1/hosted/capability             → {available}
package chat.mural.stubs

import chat.mural.stubs.ManagedServer.Call
import chat.mural.stubs.ManagedServer.Reject
import chat.mural.stubs.ManagedServer.Reply
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object HostedRoutes {
    /** A hosted session's hold on an account's minutes. */
    class Lease(val id: String, val accountID: String, val reserved: Long, val paid: Boolean, val peer: RealtimePeer) {
        val startedAt = System.currentTimeMillis()
        var state = "open"
        var expiry: ScheduledFuture<*>? = null
        /** The least time between helper calls; a test may raise it to see one refused (429 helper_session_limit). */
        var helperSpacingMilliseconds = 0L
        var lastHelperAt = 0L
    }

    /** How long a session may run when the request names no duration. */
    private const val DEFAULT_MILLISECONDS = 30 * 60 * 1000L
    private const val GRACE_MILLISECONDS = 10_000L
    private val purposes = setOf("meaning", "topic", "help", "assessment")
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "hosted-leases").apply { isDaemon = true } }
    // Read and changed under the ManagedServer's lock, like its own state.
    private val leases = LinkedHashMap<String, Lease>()

    /** The leases opened so far, by session id: a test reaches a talk's RealtimePeer here. */
    fun leases(server: ManagedServer): Map<String, Lease> = synchronized(server) { LinkedHashMap(leases) }

    fun install(server: ManagedServer) {
        fun locked(method: String, path: String, handler: (Call) -> Reply) =
            server.route(method, path) { call -> synchronized(server) { handler(call) } }

        locked("POST", "/v1/hosted/sessions") { call ->
            val account = server.account(call)
            val offer = call.string("sdp")
            call.string("locale")
            val duration = call.body["durationMillis"]?.let { (it as? JsonPrimitive)?.longOrNull?.takeIf { ms -> ms > 0 } ?: throw Reject(400, "invalid_request") }
                ?: DEFAULT_MILLISECONDS
            // Free minutes go first; only without them does a session run on purchased minutes.
            val free = server.reserve(account.id, duration)
            val paid = free == 0L
            val reserved = if (paid) server.reserve(account.id, duration, paid = true) else free
            if (reserved == 0L) throw Reject(402, "minutes_exhausted")
            val id = server.newID()
            val peer = RealtimePeer(onClosed = { close(server, id) })
            val answer = try {
                peer.answer(offer)
            } catch (e: IllegalArgumentException) {
                server.charge(account.id, reserved, 0, paid)
                peer.close()
                throw Reject(400, "invalid_offer")
            }
            val lease = Lease(id, account.id, reserved, paid, peer)
            leases[id] = lease
            // The reservation is all the session may use: a little after its end (the app ends the
            // talk itself on time) the session closes, charged no more than the reservation.
            lease.expiry = timer.schedule({ close(server, id) }, reserved + GRACE_MILLISECONDS, TimeUnit.MILLISECONDS)
            Reply(200, buildJsonObject {
                put("sessionID", id)
                put("sdp", answer)
                put("paid", paid)
                put("reservedMilliseconds", reserved)
            })
        }
        locked("GET", "/v1/hosted/sessions/*") { call ->
            val lease = owned(server, call, call.path.removePrefix("/v1/hosted/sessions/"))
            Reply(200, buildJsonObject { put("state", lease.state) })
        }
        locked("POST", "/v1/hosted/sessions/*") { call ->
            val rest = call.path.removePrefix("/v1/hosted/sessions/")
            val lease = owned(server, call, rest.substringBefore('/'))
            when (rest.substringAfter('/', "")) {
                "close" -> {
                    close(server, lease.id)
                    Reply(200, buildJsonObject { put("state", lease.state) })
                }
                "helper" -> helper(call, lease)
                else -> throw Reject(404, "not_found")
            }
        }
        locked("GET", "/v1/hosted/capability") { call ->
            server.account(call)
            Reply(200, buildJsonObject { put("available", true) })
        }
    }

    /** Ends a lease once: the time it ran comes off the account, the rest of the hold is freed. */
    private fun close(server: ManagedServer, id: String) {
        val lease = synchronized(server) {
            val lease = leases[id]?.takeIf { it.state == "open" } ?: return
            lease.state = "closed"
            lease.expiry?.cancel(false)
            server.charge(lease.accountID, lease.reserved, System.currentTimeMillis() - lease.startedAt, lease.paid)
            lease
        }
        lease.peer.close()
    }

    private fun owned(server: ManagedServer, call: Call, id: String): Lease {
        val account = server.account(call)
        return leases[id]?.takeIf { it.accountID == account.id } ?: throw Reject(404, "session_not_found")
    }

    /** A helper call on an open session, answered from its input; MEANING streams when asked. */
    private fun helper(call: Call, lease: Lease): Reply {
        if (lease.state != "open") {
            return Reply(409, buildJsonObject { put("error", "helper_session_window_closed"); put("retryable", false) })
        }
        val wait = lease.lastHelperAt + lease.helperSpacingMilliseconds - System.currentTimeMillis()
        if (wait > 0) {
            return Reply(429, buildJsonObject { put("error", "helper_session_limit"); put("retryable", true) }, mapOf("Retry-After" to "${(wait + 999) / 1000}"))
        }
        lease.lastHelperAt = System.currentTimeMillis()
        val requestID = call.string("requestID")
        val purpose = call.string("purpose").takeIf { it in purposes } ?: throw Reject(400, "invalid_request")
        val instructions = call.string("instructions")
        val input = call.string("input")
        val schema = call.body["schema"]?.let { it as? JsonObject ?: throw Reject(400, "invalid_request") }
        val search = (call.body["search"] as? JsonPrimitive)?.booleanOrNull ?: false
        val stream = (call.body["stream"] as? JsonPrimitive)?.booleanOrNull ?: false
        val sources = if (search) ModelReplies.sources(input) else emptyList()
        val text = ModelReplies.answer(instructions, input, schema, sources)
        val result = buildJsonObject {
            put("id", requestID)
            put("text", text)
            putJsonArray("sources") { sources.forEach { addJsonObject { put("title", it.title); put("url", it.url) } } }
            putJsonObject("usage") {
                put("input", ModelReplies.words("$instructions $input").size)
                put("output", ModelReplies.words(text).size)
                put("searches", if (search) 1 else 0)
            }
        }
        if (!stream) return Reply(200, result)
        if (purpose != "meaning") throw Reject(400, "invalid_request")
        return Reply(200, contentType = "application/x-ndjson", stream = { output ->
            Regex("""\S+\s*""").findAll(text).forEach { piece ->
                output.write((buildJsonObject { put("type", "mural.meaning.delta"); put("delta", piece.value) }.toString() + "\n").encodeToByteArray())
                output.flush()
            }
            output.write((buildJsonObject { put("type", "mural.meaning.completed"); put("result", result) }.toString() + "\n").encodeToByteArray())
        })
    }
}
