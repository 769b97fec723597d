// Stands in for the managed API's account side: providers, sign-in (Google, demo, email), password
// reset, profile, minutes, sign-out, deletion, preferences, learning data, guest minutes, reports, themes.
package chat.mural.stubs

import chat.mural.BuildConfig
import chat.mural.core.AccountFailure
import chat.mural.core.AccountLearningPreferences
import chat.mural.core.LanguageRegistry
import chat.mural.core.ReportReason
import chat.mural.core.ThemeCatalog
import chat.mural.core.accountIDPattern
import chat.mural.core.validReportExcerpt
import chat.mural.stubs.ManagedServer.Account
import chat.mural.stubs.ManagedServer.Call
import chat.mural.stubs.ManagedServer.LearningItem
import chat.mural.stubs.ManagedServer.Reject
import chat.mural.stubs.ManagedServer.Reply
import chat.mural.stubs.ManagedServer.ResetChallenge
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

internal object AccountRoutes {
    private val emailPattern = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private const val CHALLENGE_MILLISECONDS = 5 * 60 * 1000L
    private const val RESET_SECONDS = 600
    private const val RESEND_SECONDS = 30
    private val kinds = setOf("session", "word", "hiddenWord")
    private val started = Instant.now().toString()

    fun install(server: ManagedServer) {
        fun locked(method: String, path: String, handler: (Call) -> Reply) =
            server.route(method, path) { call -> synchronized(server) { handler(call) } }
        val ok = { body: JsonElement -> Reply(200, body) }
        val none = Reply(204)

        locked("GET", "/v1/account/providers") {
            ok(buildJsonObject { put("googleAndroid", true); put("demo", true); put("email", true) })
        }
        locked("POST", "/v1/account/challenge") {
            val id = server.newID()
            val nonce = server.token()
            server.challenges[id] = nonce to System.currentTimeMillis() + CHALLENGE_MILLISECONDS
            ok(buildJsonObject { put("challengeID", id); put("nonce", nonce) })
        }
        locked("POST", "/v1/account/google") { call ->
            // A challenge is good for one exchange, and only before it expires.
            val (nonce, expiresAt) = server.challenges.remove(call.string("challengeID")) ?: throw Reject(400, "invalid_challenge")
            if (System.currentTimeMillis() >= expiresAt) throw Reject(400, "invalid_challenge")
            val claims = GoogleSignInStandIn.verify(call.string("idToken"))
                ?.takeIf { it.text("aud") == BuildConfig.GOOGLE_SERVER_CLIENT_ID && it.text("nonce") == nonce && it.text("email_verified") == "true" }
                ?: throw Reject(401, "invalid_google_token")
            val subject = claims.text("sub")!!
            val email = claims.text("email")?.lowercase()
            val account = server.accounts.values.firstOrNull { it.googleSubject == subject }
                ?: server.accounts.values.firstOrNull { !it.guest && !it.demo && email != null && it.email == email }
                ?: ManagedServer.Account(server.newID(), guest = false).also { server.accounts[it.id] = it }
            account.googleSubject = subject
            account.email = account.email ?: email
            ok(signedIn(server, account, call))
        }
        locked("POST", "/v1/account/demo") { call ->
            if (call.string("username") != server.demoUsername || call.string("password") != server.demoPassword) {
                throw Reject(401, "invalid_demo_credentials")
            }
            val account = server.accounts.values.firstOrNull { it.demo }
                ?: ManagedServer.Account(server.newID(), guest = false).also {
                    it.demo = true
                    it.passwordHash = server.hash(server.demoPassword)
                    server.accounts[it.id] = it
                }
            ok(signedIn(server, account, call))
        }
        locked("POST", "/v1/account/email") { call ->
            val address = address(call.string("address"))
            val password = call.string("password")
            val known = server.accounts.values.firstOrNull { !it.guest && !it.demo && it.email == address }
            val account = when {
                known == null -> {
                    // An address the API doesn't know is registered with this password.
                    password(password)
                    ManagedServer.Account(server.newID(), guest = false).also {
                        it.email = address
                        it.passwordHash = server.hash(password)
                        server.accounts[it.id] = it
                    }
                }
                // The address belongs to an account without a password (Google): it is taken.
                known.passwordHash == null -> throw Reject(409, "email_exists")
                server.matches(password, known.passwordHash) -> known
                else -> throw Reject(401, "invalid_credentials")
            }
            ok(signedIn(server, account, call))
        }
        locked("POST", "/v1/account/password") { call ->
            val account = server.account(call)
            if (account.email == null || account.guest || account.demo) throw Reject(409, "email_missing")
            account.passwordHash = server.hash(password(call.string("password")))
            none
        }
        locked("POST", "/v1/account/password-reset") { call ->
            val address = address(call.string("address"))
            val last = server.resets.values.lastOrNull { it.address == address }
            if (last != null && System.currentTimeMillis() < last.expiresAt - (RESET_SECONDS - RESEND_SECONDS) * 1000L) {
                throw Reject(429, "password_reset_rate_limit")
            }
            val challenge = ResetChallenge(server.newID(), address, server.code(), System.currentTimeMillis() + RESET_SECONDS * 1000L)
            server.resets[challenge.id] = challenge
            // Only an address with an account gets mail; the answer is the same either way.
            if (server.accounts.values.any { !it.guest && !it.demo && it.email == address }) server.sentCodes[address] = challenge.code
            ok(buildJsonObject {
                put("challengeID", challenge.id)
                put("expiresInSeconds", RESET_SECONDS)
                put("resendAfterSeconds", RESEND_SECONDS)
            })
        }
        locked("POST", "/v1/account/password-reset/confirm") { call ->
            val challenge = server.resets[call.string("challengeID")] ?: throw Reject(400, "invalid_reset_code")
            val code = call.string("code")
            if (!code.matches(Regex("[0-9]{6}"))) throw Reject(400, "invalid_request")
            val account = server.accounts.values.firstOrNull { !it.guest && !it.demo && it.email == challenge.address }
            challenge.attempts += 1
            if (account == null || System.currentTimeMillis() >= challenge.expiresAt || challenge.attempts > 5 ||
                server.sentCodes[challenge.address] != challenge.code || code != challenge.code
            ) throw Reject(400, "invalid_reset_code")
            account.passwordHash = server.hash(password(call.string("password")))
            server.resets.remove(challenge.id)
            // The old sessions end with the old password.
            server.sessions.values.removeIf { it.accountID == account.id }
            none
        }
        locked("GET", "/v1/account/profile") { call -> ok(profile(server.account(call))) }
        locked("GET", "/v1/account/minutes") { call -> ok(server.minutes(server.account(call))) }
        locked("POST", "/v1/account/sign-out") { call ->
            server.account(call)
            server.sessions.remove(call.bearer)
            none
        }
        locked("DELETE", "/v1/account") { call ->
            val account = server.account(call)
            server.accounts.remove(account.id)
            server.sessions.values.removeIf { it.accountID == account.id }
            none
        }
        locked("GET", "/v1/account/preferences") { call -> ok(preferences(server.account(call))) }
        locked("PATCH", "/v1/account/preferences") { call ->
            val account = server.account(call)
            val current = account.preferences ?: throw Reject(409, "preferences_missing")
            account.preferences = settings { AccountLearningPreferences.merge(current, call.body) }
            ok(preferences(account))
        }
        locked("PUT", "/v1/account/preferences") { call ->
            val account = server.account(call)
            account.preferences = settings {
                ManagedServer.json.decodeFromJsonElement(AccountLearningPreferences.serializer(), call.body).also { it.validate() }
            }
            ok(preferences(account))
        }
        locked("GET", "/v1/learning") { call ->
            val account = server.account(call)
            val cursor = call.query["cursor"]?.toLongOrNull()?.takeIf { it >= 0 } ?: throw Reject(400, "invalid_request")
            val changed = account.learning.values.filter { it.sequence > cursor }.sortedBy { it.sequence }
            val page = changed.take(100)
            ok(page(account, page, page.lastOrNull()?.sequence ?: cursor, changed.size > page.size))
        }
        locked("POST", "/v1/learning") { call ->
            val account = server.account(call)
            val mutations = runCatching { call.body.getValue("mutations").jsonArray.map { it.jsonObject } }.getOrNull()
                ?.takeIf { it.size in 1..32 } ?: throw Reject(400, "invalid_request")
            val results = mutations.mapNotNull { mutation ->
                val kind = mutation.text("kind")?.takeIf { it in kinds } ?: throw Reject(400, "invalid_request")
                val id = mutation.text("id")?.takeIf { it.isNotEmpty() && it.length <= 256 } ?: throw Reject(400, "invalid_request")
                val base = runCatching { mutation.getValue("baseVersion").jsonPrimitive.long }.getOrNull() ?: throw Reject(400, "invalid_request")
                val payload = mutation["payload"]?.takeIf { it != JsonNull }
                val key = "$kind/$id"
                val current = account.learning[key]
                // A mutation made on an older version loses: the answer is the current item.
                if (base != (current?.version ?: 0L)) return@mapNotNull current
                LearningItem(kind, id, base + 1, payload, ++server.sequence).also { account.learning[key] = it }
            }
            ok(page(account, results, null, false))
        }
        locked("POST", "/v1/guest/start") { call ->
            val installation = call.string("installationToken").takeIf { it.length in 16..256 } ?: throw Reject(400, "invalid_request")
            val known = server.accounts.values.firstOrNull { it.guest && it.installation == installation }
            // Once its minutes went to an account, this installation's free minutes need a sign-in.
            if (known != null && (known.linkedTo != null || known.pendingLink != null)) throw Reject(403, "sign_in_required")
            val guest = known ?: ManagedServer.Account(server.newID(), guest = true).also {
                it.installation = installation
                it.balanceMilliseconds = server.guestGrantMilliseconds
                server.accounts[it.id] = it
            }
            ok(buildJsonObject {
                put("session", server.issue(guest))
                put("remainingMilliseconds", guest.balanceMilliseconds - guest.reservedMilliseconds)
                put("resumed", known != null)
            })
        }
        locked("GET", "/v1/guest/balance") { call -> ok(server.minutes(server.account(call))) }
        locked("POST", "/v1/guest/link") { call ->
            val member = member(server, call)
            val guest = server.account(call.string("guestAccessToken")) ?: throw Reject(401, "invalid_guest_token")
            if (!guest.guest) throw Reject(400, "invalid_guest_token")
            linkResult(link(server, guest, member))
        }
        locked("POST", "/v1/guest/defer-link") { call ->
            val member = member(server, call)
            // The guest token may have expired; it must still be one issued to that guest.
            val issued = server.sessions[call.string("guestAccessToken")] ?: throw Reject(401, "invalid_guest_token")
            val guest = server.accounts[issued.accountID]?.takeIf { it.guest && it.id == call.string("guestAccountID") }
                ?: throw Reject(400, "invalid_guest_token")
            guest.pendingLink = member.id
            linkResult(link(server, guest, member))
        }
        locked("GET", "/v1/reports") { ok(buildJsonObject { put("available", true) }) }
        locked("POST", "/v1/reports") { call ->
            val account = call.bearer?.let { server.account(call) }
            val body = call.body
            val valid = body.text("reportID")?.let(accountIDPattern::matches) == true &&
                ReportReason.entries.any { it.wireValue == body.text("reason") } &&
                body.text("excerpt")?.validReportExcerpt() == true &&
                body.text("languageID")?.let { LanguageRegistry[it] } != null &&
                !body.text("policyVersion").isNullOrBlank()
            if (!valid) throw Reject(400, "invalid_report")
            // A report sent again under its ID is taken once.
            if (server.reports.none { it.body.text("reportID") == body.text("reportID") }) {
                server.reports += ManagedServer.Report(account?.id, body)
            }
            Reply(202, buildJsonObject { put("reportID", body.text("reportID")) })
        }
        locked("GET", "/v1/themes") { call ->
            val catalog = ThemeCatalog(1, 1, started, LanguageRegistry.all.associate { it.id to it.themes }).validate()
            val tag = "\"themes-${catalog.revision}\""
            if (call.header("If-None-Match") == tag) Reply(304, headers = mapOf("ETag" to tag))
            else Reply(200, ManagedServer.json.encodeToJsonElement(ThemeCatalog.serializer(), catalog), mapOf("ETag" to tag))
        }
    }

    /**
     * Moves a guest's remaining minutes to a member. A member who had a trial gets none; a guest
     * whose time is held by a running session is linked when that session ends.
     */
    fun link(server: ManagedServer, guest: Account, member: Account): String {
        if (guest.linkedTo == member.id) return "linked"
        if (member.trialUsed) {
            guest.pendingLink = null
            return "member_trial_used"
        }
        if (guest.reservedMilliseconds > 0) {
            guest.pendingLink = member.id
            return "deferred"
        }
        member.balanceMilliseconds += guest.balanceMilliseconds
        member.trialUsed = true
        guest.balanceMilliseconds = 0
        guest.linkedTo = member.id
        guest.pendingLink = null
        server.sessions.values.removeIf { it.accountID == guest.id }
        return "linked"
    }

    private fun linkResult(result: String) = Reply(200, buildJsonObject { put("result", result) })

    private fun member(server: ManagedServer, call: Call): Account =
        server.account(call).takeIf { !it.guest } ?: throw Reject(403, "member_required")

    private fun signedIn(server: ManagedServer, account: Account, call: Call): JsonObject {
        call.optional("expectedAccountID")?.let { if (it != account.id) throw Reject(409, "same_account_required") }
        return buildJsonObject {
            put("session", server.issue(account))
            put("profile", profile(account))
        }
    }

    private fun profile(account: Account) = buildJsonObject {
        put("accountID", account.id)
        put("email", account.email)
        put("providers", buildJsonArray { account.providers.forEach { add(JsonPrimitive(it)) } })
        put("createdAt", account.createdAt)
        put("emailSignIn", account.passwordHash != null && !account.demo)
    }

    private fun preferences(account: Account) = buildJsonObject {
        put("accountID", account.id)
        put("settings", account.preferences?.let { ManagedServer.json.encodeToJsonElement(AccountLearningPreferences.serializer(), it) } ?: JsonNull)
    }

    private fun settings(decode: () -> AccountLearningPreferences): AccountLearningPreferences = try {
        decode()
    } catch (_: AccountFailure) {
        throw Reject(400, "invalid_preferences")
    } catch (_: IllegalArgumentException) {
        throw Reject(400, "invalid_preferences")
    }

    private fun page(account: Account, items: List<LearningItem>, cursor: Long?, more: Boolean) = buildJsonObject {
        put("schemaVersion", 1)
        put("accountID", account.id)
        put("items", JsonArray(items.map { item ->
            buildJsonObject {
                put("kind", item.kind)
                put("id", item.id)
                put("version", item.version)
                put("deleted", item.payload == null)
                put("payload", item.payload ?: JsonNull)
            }
        }))
        cursor?.let { put("cursor", it) }
        put("more", more)
    }

    private fun address(value: String): String =
        value.trim().lowercase().takeIf { it.length <= 254 && emailPattern.matches(it) } ?: throw Reject(400, "invalid_email")

    private fun password(value: String): String = value.takeIf { it.length in 8..128 } ?: throw Reject(400, "invalid_password")

    private fun JsonObject.text(name: String): String? = runCatching { get(name)?.jsonPrimitive?.content }.getOrNull()
}
