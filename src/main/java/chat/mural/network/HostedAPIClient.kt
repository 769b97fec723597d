/*
 * Calls the managed API over OkHttp, with bearer tokens from the session supplier, which is asked
 * afresh on every call. Ordinary calls go through call(), which enqueues the request and hands the
 * continuation and the transform to RequestCallback. The streaming helper instead executes its
 * request on the IO dispatcher and reads the reply line by line until an event ends it. Every call
 * needs a signed-in session whose account matches this client's, or it fails with SignInRequired.
 * Non-200 replies become HostedFailure.Http through httpFailure.
 */
package chat.mural.network

import chat.mural.core.AccountSession
import chat.mural.core.SourceLink
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** A hosted live session's state on the managed API: "open", "closing" or "closed". */
data class HostedSessionStatus(val state: String)

/**
 * The managed API's hosted calls for one account: live sessions on its minutes, their leases, and
 * helper calls (meanings, topics, help, assessments) charged to a running session.
 */
class HostedAPIClient(val accountID: String, private val session: suspend () -> AccountSession?) {
    /**
     * Unknown keys are skipped, so extra fields in a reply don't make decoding fail.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /** Opens a live session from the offer; the connection's lease is a [HostedLease]. */
    suspend fun createLiveSession(request: LiveSessionRequest): LiveSessionConnection {
        // Fails with SignInRequired before any request is sent when the current session belongs to
        // another account.
        val owner = owner(accountID)
        val body = buildJsonObject {
            put("sdp", request.sdp)
            put("locale", request.locale)
            request.durationMillis?.let { put("durationMillis", it) }
        }
        // sdp, sessionID, paid and reservedMilliseconds are all required. A reply missing one, or
        // giving it the wrong JSON type, throws InvalidResponse, so no connection is ever returned
        // without its lease terms.
        return call(request(owner, "/v1/hosted/sessions", body)) { result ->
            val sessionID = result.string("sessionID") ?: throw HostedFailure.InvalidResponse
            // The lease keeps the session that opened it; its later requests may use a newer token
            // for the same account.
            LiveSessionConnection(
                result.string("sdp") ?: throw HostedFailure.InvalidResponse,
                sessionID,
                HostedLease(
                    owner,
                    sessionID,
                    (result["paid"] as? JsonPrimitive)?.booleanOrNull ?: throw HostedFailure.InvalidResponse,
                    (result["reservedMilliseconds"] as? JsonPrimitive)?.longOrNull ?: throw HostedFailure.InvalidResponse,
                ),
            )
        }
    }

    /**
     * A helper call charged to [sessionID]. With [onText] the reply streams as `mural.meaning.*`
     * events and [onText] gets the whole text so far; without it the reply is one JSON result.
     */
    suspend fun helper(
        accountID: String,
        sessionID: String,
        instructions: String,
        input: String,
        schema: JsonObject?,
        search: Boolean,
        purpose: HelperPurpose,
        onText: ((String) -> Unit)? = null,
    ): APIResult {
        // Both the accountID argument and the client's own must equal the signed-in account. A
        // helper call therefore can't be charged to an account other than the one this client was
        // built for.
        val owner = owner(accountID)
        // The request's id comes back in its result, so a late answer can't pass for another.
        val id = UUID.randomUUID().toString()
        val body = buildJsonObject {
            put("requestID", id)
            // The purpose is sent as its enum constant name in lower case.
            put("purpose", purpose.name.lowercase())
            put("instructions", instructions)
            put("input", input)
            schema?.let { put("schema", it) }
            put("search", search)
            // Tells the server which reply form to send; it must agree with the path below that
            // reads the reply.
            put("stream", onText != null)
        }
        val request = request(owner, "/v1/hosted/sessions/$sessionID/helper", body)
        // Without a text callback, the reply is decoded as one JSON object through the same
        // enqueue path as every other call.
        if (onText == null) return call(request, PerformHelperDecode(id, search))
        // This is the caller's context minus its Job. withContext(callbacks) later switches back
        // to the caller's dispatcher while still running under the current job.
        val callbacks = currentCoroutineContext().minusKey(Job)
        // The text so far starts empty. completed returns null for each event that doesn't end the
        // reply, and returns the final event once one arrives.
        val completed = PerformHelperCompleted(Ref.ObjectRef<String>().apply { element = "" }, callbacks, onText)
        val call = http.newCall(request)
        val result = coroutineScope {
            // Cancelling the caller cancels the call, which ends a blocked read.
            val watcher = launch(Dispatchers.Unconfined) { awaitCancellation() }
            watcher.invokeOnCompletion(CancelCall(call))
            try {
                withContext(Dispatchers.IO) {
                    // A transport error while sending leaves it unknown whether the server
                    // admitted the charge.
                    val response = try { call.execute() } catch (e: IOException) { throw HostedFailure.Unconfirmed }
                    response.use {
                        if (it.code != HttpURLConnection.HTTP_OK) throw httpFailure(it)
                        // A 200 reply with no body is treated as malformed.
                        val source = it.body?.source() ?: throw HostedFailure.InvalidResponse
                        var event: JsonObject? = null
                        while (event == null) {
                            // A read error and a stream that ends before a completing event both
                            // count as unconfirmed. A read error includes a wait longer than the
                            // client's 60-second read timeout.
                            val line = try { source.readUtf8Line() } catch (e: IOException) { throw HostedFailure.Unconfirmed }
                                ?: throw HostedFailure.Unconfirmed
                            // Blank lines between events are skipped.
                            if (line.isBlank()) continue
                            // A line that isn't a JSON object aborts the whole call.
                            val parsed = try { json.parseToJsonElement(line).jsonObject } catch (e: Exception) { throw HostedFailure.InvalidResponse }
                            event = completed(parsed)
                        }
                        // The completing event is checked like a non-streamed result, including
                        // the id match and the sources rule.
                        PerformHelperDecode(id, search)(event)
                    }
                }
            } finally {
                // awaitCancellation never returns, so without this cancel coroutineScope would
                // wait forever. The completion handler runs on this path too.
                watcher.cancel()
            }
        }
        // Runs after the response is closed and the IO block has ended, back on the caller's
        // context, with the decoded result.
        withContext(callbacks) { PerformHelperOnText(onText, result)() }
        return result
    }

    /** Whether the managed API offers hosted talks to this account. */
    suspend fun available(): Boolean {
        val owner = owner(accountID)
        // This is a GET, so it builds its request directly; request() always posts JSON.
        val request = Request.Builder().url("${Endpoints.managedOrigin}/v1/hosted/capability")
            .header("Authorization", "Bearer ${owner.accessToken}").get().build()
        return call(request) { (it["available"] as? JsonPrimitive)?.booleanOrNull ?: throw HostedFailure.InvalidResponse }
    }

    /** A hosted session's hold on the owner's minutes; closing it ends the session and settles the charge. */
    inner class HostedLease(
        val owner: AccountSession,
        override val sessionID: String,
        val paid: Boolean,
        val reservedMilliseconds: Long,
    ) : LiveSessionLease {
        /**
         * The state string is passed through as the server sent it.
         */
        suspend fun status(): HostedSessionStatus {
            val request = Request.Builder().url("${Endpoints.managedOrigin}/v1/hosted/sessions/$sessionID")
                .header("Authorization", "Bearer ${bearer().accessToken}").get().build()
            return call(request) { HostedSessionStatus(it.string("state") ?: throw HostedFailure.InvalidResponse) }
        }

        override suspend fun requestClose() {
            // Posts an empty JSON object; the transform discards the reply body.
            call(request(bearer(), "/v1/hosted/sessions/$sessionID/close", buildJsonObject {})) { }
        }

        /** The owner's current session when it has a newer token, else the one the lease began with. */
        private suspend fun bearer(): AccountSession = session()?.takeIf { it.accountID == owner.accountID } ?: owner
    }

    /** The error the managed API sent (`{"error": code, "retryable"?}`), and its Retry-After in ms. */
    internal fun httpFailure(response: Response): HostedFailure.Http {
        // Any failure reading or parsing the body, including a body over MAX_BODY, leaves the code
        // and the retryable flag null. The status is still reported.
        val error = runCatching { json.parseToJsonElement(readBounded(response)).jsonObject }.getOrNull()
        // Retry-After in seconds becomes milliseconds, so "5" gives 5000. A date form doesn't
        // parse as a number and gives null.
        return HostedFailure.Http(
            response.code,
            error?.string("error"),
            (error?.get("retryable") as? JsonPrimitive)?.booleanOrNull,
            response.header("Retry-After")?.toLongOrNull()?.times(1000),
        )
    }

    /** The body as text, refusing one over [MAX_BODY] bytes. */
    internal fun readBounded(response: Response): String {
        val source = response.body?.source() ?: throw HostedFailure.InvalidResponse
        // request returns true once the buffer holds MAX_BODY + 1 bytes, so a 1,048,577-byte body
        // is refused and one of exactly 1,048,576 bytes passes. When request returns false, the
        // source is exhausted and the buffer holds the whole body.
        if (source.request(MAX_BODY + 1L)) throw HostedFailure.InvalidResponse
        return source.buffer.readUtf8()
    }

    private suspend fun owner(accountID: String): AccountSession =
        session()?.takeIf { it.accountID == accountID && it.accountID == this.accountID } ?: throw HostedFailure.SignInRequired

    /**
     * Every POST carries the JSON body and the given owner's token, so the caller picks whose
     * token is used by the session it passes.
     */
    private fun request(owner: AccountSession, path: String, body: JsonObject): Request =
        Request.Builder().url("${Endpoints.managedOrigin}$path")
            .header("Authorization", "Bearer ${owner.accessToken}")
            .post(body.toString().toRequestBody(JSON))
            .build()

    private suspend fun <T> call(request: Request, transform: (JsonObject) -> T): T =
        suspendCancellableCoroutine { continuation ->
            val call = http.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call as well.
            continuation.invokeOnCancellation(CancelCall(call))
            call.enqueue(RequestCallback(continuation, {}, this, transform))
        }

    private companion object {
        /**
         * 1 MiB, the cap on error bodies that readBounded accepts.
         */
        const val MAX_BODY = 1 shl 20
        val JSON = "application/json".toMediaType()
        /**
         * One client is shared by all instances. Its 60-second read timeout also bounds each wait
         * between streamed lines.
         */
        val http = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
    }
}

/** A helper result: `{id, text, sources?, usage?}`; the id must be the request's, and sources count only for a search. */
internal fun performHelperDecode(id: String, search: Boolean, json: JsonObject): APIResult {
    if (json.string("id") != id) throw HostedFailure.InvalidResponse
    val text = json.string("text") ?: throw HostedFailure.InvalidResponse
    // Sources are ignored unless a search was requested, and a missing array gives none. Each
    // entry needs a url; a missing title becomes empty.
    val sources = if (!search) emptyList() else json["sources"]?.jsonArray.orEmpty().map {
        val source = it.jsonObject
        SourceLink(source.string("title").orEmpty(), source.string("url") ?: throw HostedFailure.InvalidResponse)
    }
    val usage = json["usage"] as? JsonObject
    // Missing usage, or a missing or non-integer count, counts as 0. For example, usage {"input":
    // 12} gives APIUsage(12, 0, 0).
    fun count(name: String) = (usage?.get(name) as? JsonPrimitive)?.intOrNull ?: 0
    return APIResult(text, sources, APIUsage(count("input"), count("output"), count("searches")))
}

/**
 * Returns null for a missing key, a non-primitive value or JSON null; numbers and booleans come
 * back as their text.
 */
private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull
