// Stands in for the managed API (BuildConfig.MANAGED_API_ORIGIN): a small JDK HttpServer on loopback
// with its accounts, sessions, balances, preferences, learning items and reports in memory.
package chat.mural.stubs

import chat.mural.core.AccountLearningPreferences
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.robolectric.RuntimeEnvironment

/** Starts every stand-in for a test or the start command and points the app's settings at them. */
object Stubs {
    /**
     * Starts the servers once (loopback, ephemeral ports), sets `mural.managedOrigin`, and plugs the
     * Google sign-in stand-in into the running Robolectric app. Call it inside the test (or the
     * start harness) before the app is launched.
     */
    fun start() {
        val origin = ManagedServer.start()
        // The other stand-ins join here:
        HostedRoutes.install(ManagedServer)
        System.setProperty("mural.openAIBase", OpenAIServer.start())
        PurchaseRoutes.install(ManagedServer)
        System.setProperty("mural.managedOrigin", origin)
        GoogleSignInStandIn.install(RuntimeEnvironment.getApplication())
    }
}

/**
 * The managed API stand-in's core: the route table the areas register into, bearer-token auth
 * against the sessions it issued, and the account state the routes share.
 */
object ManagedServer {
    /** A refused request: [status] and the API's error code, sent as `{"error": code}`. */
    class Reject(val status: Int, val code: String) : Exception(code)

    /** What a route answers: a JSON body, or a [stream] written as [contentType]. */
    class Reply(
        val status: Int,
        val body: JsonElement? = null,
        val headers: Map<String, String> = emptyMap(),
        val contentType: String = "application/json",
        val stream: ((OutputStream) -> Unit)? = null,
    )

    /** One request as a route sees it. */
    class Call(internal val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { part -> part.substringBefore('=').decoded() to part.substringAfter('=', "").decoded() }
        private val text: String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        /** The bearer token, or null when the request has none. */
        val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

        /** The body as a JSON object; anything else is a 400 invalid_request. */
        val body: JsonObject by lazy {
            try {
                json.parseToJsonElement(text.ifBlank { "{}" }).jsonObject
            } catch (_: Exception) {
                throw Reject(400, "invalid_request")
            }
        }

        /** A string field of the body; missing or not a string is a 400 invalid_request. */
        fun string(name: String): String = optional(name) ?: throw Reject(400, "invalid_request")

        fun optional(name: String): String? = body[name]?.let {
            runCatching { it.jsonPrimitive.takeIf { p -> p.isString }?.content }.getOrNull() ?: throw Reject(400, "invalid_request")
        }

        private fun String.decoded() = URLDecoder.decode(this, Charsets.UTF_8)
    }

    class Account(val id: String, val guest: Boolean) {
        val createdAt: String = Instant.now().toString()
        var email: String? = null
        var passwordHash: String? = null
        var googleSubject: String? = null
        var demo = false
        var balanceMilliseconds = 0L
        var reservedMilliseconds = 0L
        /** Purchased minutes, kept apart from the free ones above, and what is left of their price. */
        var paidMilliseconds = 0L
        var paidReservedMilliseconds = 0L
        var paidNanoUSD = 0L
        /** A member who already took a guest's free minutes gets no second trial. */
        var trialUsed = false
        var preferences: AccountLearningPreferences? = null
        val learning = LinkedHashMap<String, LearningItem>()
        /** For a guest: the installation it was granted to, and the member its minutes went to. */
        var installation: String? = null
        var linkedTo: String? = null
        var pendingLink: String? = null
        val providers: List<String>
            get() = listOfNotNull("google".takeIf { googleSubject != null }, "demo".takeIf { demo }, "email".takeIf { passwordHash != null && !demo })
    }

    /** A learning item; [sequence] orders changes for the cursor. */
    class LearningItem(val kind: String, val id: String, val version: Long, val payload: JsonElement?, val sequence: Long)

    class Session(val token: String, val accountID: String, val expiresAt: Long)

    class Report(val accountID: String?, val body: JsonObject)

    class ResetChallenge(val id: String, val address: String, val code: String, val expiresAt: Long, var attempts: Int = 0)

    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val random = SecureRandom()
    private val routes = ConcurrentHashMap<String, (Call) -> Reply>()
    private var server: HttpServer? = null

    /** How long an issued session lasts; a test may shorten it to see sessions expire. */
    @Volatile var sessionMilliseconds = 60 * 60 * 1000L
    /** Free minutes of a new guest grant. */
    @Volatile var guestGrantMilliseconds = 10 * 60 * 1000L
    val demoUsername = "demo"
    val demoPassword: String = token().take(16)

    // Shared state; every route reads and changes it under this object's lock.
    internal val accounts = LinkedHashMap<String, Account>()
    internal val sessions = LinkedHashMap<String, Session>()
    internal val challenges = LinkedHashMap<String, Pair<String, Long>>()
    internal val resets = LinkedHashMap<String, ResetChallenge>()
    internal val sentCodes = LinkedHashMap<String, String>()
    internal val reports = mutableListOf<Report>()
    internal var sequence = 0L

    /** Starts the server once; returns its origin. */
    @Synchronized
    fun start(): String {
        server?.let { return origin(it) }
        val started = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        started.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "managed-stand-in").apply { isDaemon = true } }
        started.createContext("/") { exchange -> handle(exchange) }
        AccountRoutes.install(this)
        started.start()
        server = started
        return origin(started)
    }

    val origin: String get() = origin(checkNotNull(server) { "ManagedServer is not started" })

    private fun origin(server: HttpServer) = "http://127.0.0.1:${server.address.port}"

    /** Registers a route; a path ending in a slash and a star takes every path under it. */
    fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes["$method $path"] = handler
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val call = Call(exchange)
            val handler = routes["${call.method} ${call.path}"]
                ?: routes.entries.firstOrNull { (key, _) ->
                    key.endsWith("/*") && key.substringBefore(' ') == call.method &&
                        call.path.startsWith(key.substringAfter(' ').removeSuffix("*"))
                }?.value
                ?: throw Reject(404, "not_found")
            handler(call)
        } catch (reject: Reject) {
            Reply(reject.status, buildJsonObject { put("error", reject.code) })
        } catch (error: Exception) {
            Reply(500, buildJsonObject { put("error", "internal") })
        }
        exchange.use {
            reply.headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
            val stream = reply.stream
            when {
                stream != null -> {
                    it.responseHeaders.add("Content-Type", reply.contentType)
                    it.sendResponseHeaders(reply.status, 0)
                    it.responseBody.use(stream)
                }
                reply.body == null -> it.sendResponseHeaders(reply.status, -1)
                else -> {
                    val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
                    it.responseHeaders.add("Content-Type", reply.contentType)
                    it.sendResponseHeaders(reply.status, bytes.size.toLong())
                    it.responseBody.use { out -> out.write(bytes) }
                }
            }
        }
    }

    // ---- what the other areas and the tests use ----

    /** The account a bearer token acts for; an unknown token is 401 invalid_token, an expired one 401 session_expired. */
    @Synchronized
    fun account(call: Call): Account {
        val session = call.bearer?.let(sessions::get) ?: throw Reject(401, "invalid_token")
        if (System.currentTimeMillis() >= session.expiresAt) throw Reject(401, "session_expired")
        return accounts[session.accountID] ?: throw Reject(401, "invalid_token")
    }

    /** The account of a valid token, or null. */
    @Synchronized
    fun account(token: String): Account? = sessions[token]?.takeIf { System.currentTimeMillis() < it.expiresAt }?.let { accounts[it.accountID] }

    @Synchronized
    fun accountByID(accountID: String): Account? = accounts[accountID]

    /** The account's balance as the API sends it (a MinuteBalance): the free minutes, and the purchased part as `paid`. */
    @Synchronized
    fun minutes(account: Account): JsonObject = buildJsonObject {
        put("unit", "milliseconds")
        put("billingBasis", "connected-conversation-time")
        put("balanceMilliseconds", account.balanceMilliseconds)
        put("reservedMilliseconds", account.reservedMilliseconds)
        put("availableMilliseconds", account.balanceMilliseconds - account.reservedMilliseconds)
        val paid = account.paidMilliseconds - account.paidReservedMilliseconds
        putJsonObject("paid") {
            put("available", paid > 0)
            put("availableNanoUSD", (if (paid > 0) account.paidNanoUSD * paid / account.paidMilliseconds else 0).toString())
            put("estimatedMilliseconds", paid)
        }
    }

    /**
     * Holds up to [milliseconds] of the account's available free time, or with [paid] of its purchased
     * time, for a hosted session; returns what it held.
     */
    @Synchronized
    fun reserve(accountID: String, milliseconds: Long, paid: Boolean = false): Long {
        val account = accounts[accountID] ?: return 0
        val available = if (paid) account.paidMilliseconds - account.paidReservedMilliseconds else account.balanceMilliseconds - account.reservedMilliseconds
        val held = milliseconds.coerceAtMost(available).coerceAtLeast(0)
        if (paid) account.paidReservedMilliseconds += held else account.reservedMilliseconds += held
        return held
    }

    /** Ends a hold: the [usedMilliseconds] of it come off the free or [paid] balance, the rest is free again. */
    @Synchronized
    fun charge(accountID: String, reservedMilliseconds: Long, usedMilliseconds: Long, paid: Boolean = false) {
        val account = accounts[accountID] ?: return
        val used = usedMilliseconds.coerceIn(0, reservedMilliseconds)
        if (paid) {
            account.paidReservedMilliseconds = (account.paidReservedMilliseconds - reservedMilliseconds).coerceAtLeast(0)
            // The purchased time used takes its share of the price with it.
            account.paidNanoUSD -= account.paidNanoUSD * used / account.paidMilliseconds
            account.paidMilliseconds -= used
            return
        }
        account.reservedMilliseconds = (account.reservedMilliseconds - reservedMilliseconds).coerceAtLeast(0)
        account.balanceMilliseconds = (account.balanceMilliseconds - used).coerceAtLeast(0)
        // A guest link that waited for the session to end is done now.
        account.pendingLink?.let { member -> if (account.reservedMilliseconds == 0L) AccountRoutes.link(this, account, accounts[member] ?: return) }
    }

    /** Adds free time to an account; with [nanoUSD], purchased time that cost that much, as a settled purchase does. */
    @Synchronized
    fun credit(accountID: String, milliseconds: Long, nanoUSD: Long? = null) {
        val account = accounts[accountID] ?: return
        if (nanoUSD == null) {
            account.balanceMilliseconds += milliseconds
        } else {
            account.paidMilliseconds += milliseconds
            account.paidNanoUSD += nanoUSD
        }
    }

    /** The last password-reset code mailed to [address]: the test's mailbox. */
    @Synchronized
    fun lastResetCode(address: String): String? = sentCodes[address.trim().lowercase()]

    /** The reports delivered so far, as sent. */
    @Synchronized
    fun deliveredReports(): List<JsonObject> = reports.map { it.body }

    // ---- helpers for the routes ----

    internal fun token(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    internal fun newID(): String = UUID.randomUUID().toString()

    internal fun code(): String = (random.nextInt(1_000_000)).toString().padStart(6, '0')

    /** Issues a session for the account, as `{"accountID", "accessToken", "expiresInSeconds"}`. */
    internal fun issue(account: Account): JsonObject {
        val session = Session(token(), account.id, System.currentTimeMillis() + sessionMilliseconds)
        sessions[session.token] = session
        return buildJsonObject {
            put("accountID", account.id)
            put("accessToken", session.token)
            put("expiresInSeconds", (sessionMilliseconds + 999) / 1000)
        }
    }

    internal fun hash(password: String, salt: ByteArray = ByteArray(16).also(random::nextBytes)): String {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
        val encoder = Base64.getEncoder()
        return encoder.encodeToString(salt) + ":" + encoder.encodeToString(key)
    }

    internal fun matches(password: String, stored: String?): Boolean {
        stored ?: return false
        val salt = Base64.getDecoder().decode(stored.substringBefore(':'))
        return java.security.MessageDigest.isEqual(hash(password, salt).toByteArray(), stored.toByteArray())
    }
}
