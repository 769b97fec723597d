package chat.mural.network

import chat.mural.core.AIReportSubmission
import chat.mural.core.AccountChallenge
import chat.mural.core.AccountExchange
import chat.mural.core.AccountFailure
import chat.mural.core.AccountPreferencesEnvelope
import chat.mural.core.AccountProfile
import chat.mural.core.AccountProviders
import chat.mural.core.AccountService
import chat.mural.core.AccountSession
import chat.mural.core.CloudLearningBatch
import chat.mural.core.CloudLearningData
import chat.mural.core.CloudLearningPage
import chat.mural.core.EmailPasswordResetChallenge
import chat.mural.core.GuestGrant
import chat.mural.core.GuestLinkResult
import chat.mural.core.GuestMinuteService
import chat.mural.core.MinuteBalance
import chat.mural.core.accountIDPattern
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The managed API's accounts, preferences, learning data, guest minutes, password reset and
 * report routes: JSON over HTTPS, the bearer token of the session a call acts for. Failures are
 * AccountFailure: Http with the API's error code for a 4xx that names one, InvalidResponse for a
 * body that doesn't decode or validate, Unavailable for I/O and every other status.
 */
class ManagedAccountClient(origin: String) : AccountService, GuestMinuteService {
    private val base = origin.trimEnd('/')
    private val json = CloudLearningData.json
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun providers(): AccountProviders =
        decode(AccountProviders.serializer(), send("GET", "/v1/account/providers"))

    override suspend fun challenge(): AccountChallenge =
        decode(AccountChallenge.serializer(), send("POST", "/v1/account/challenge")).also {
            if (!accountIDPattern.matches(it.challengeID) || it.nonce.isBlank()) throw AccountFailure.InvalidResponse
        }

    override suspend fun exchange(challenge: AccountChallenge, idToken: String, expectedAccountID: String?): AccountExchange =
        try {
            signIn("/v1/account/google", expectedAccountID) {
                put("challengeID", challenge.challengeID)
                put("idToken", idToken)
            }
        } catch (failure: AccountFailure.Http) {
            // The API refused the Google token itself: the Google sign-in failed.
            throw if (failure.code == "invalid_google_token") AccountFailure.Google else failure
        }

    override suspend fun demo(username: String, password: String, expectedAccountID: String?): AccountExchange =
        signIn("/v1/account/demo", expectedAccountID) {
            put("username", username)
            put("password", password)
        }

    /** Signs in a known address, or registers an unknown one with this password. */
    override suspend fun email(address: String, password: String, expectedAccountID: String?): AccountExchange =
        signIn("/v1/account/email", expectedAccountID) {
            put("address", address)
            put("password", password)
        }

    override suspend fun addEmailPassword(session: AccountSession, password: String) {
        send("POST", "/v1/account/password", session, buildJsonObject { put("password", password) })
    }

    override suspend fun profile(session: AccountSession): AccountProfile =
        decode(AccountProfile.serializer(), send("GET", "/v1/account/profile", session))

    override suspend fun minutes(session: AccountSession): MinuteBalance =
        decode(MinuteBalance.serializer(), send("GET", "/v1/account/minutes", session))

    override suspend fun signOut(session: AccountSession) {
        send("POST", "/v1/account/sign-out", session)
    }

    override suspend fun delete(session: AccountSession) {
        send("DELETE", "/v1/account", session)
    }

    suspend fun requestPasswordReset(address: String, locale: String): EmailPasswordResetChallenge =
        decode(
            EmailPasswordResetChallenge.serializer(),
            send("POST", "/v1/account/password-reset", body = buildJsonObject {
                put("address", address)
                put("locale", locale)
            }),
        )

    suspend fun confirmPasswordReset(challenge: EmailPasswordResetChallenge, code: String, newPassword: String) {
        send("POST", "/v1/account/password-reset/confirm", body = buildJsonObject {
            put("challengeID", challenge.challengeID)
            put("code", code)
            put("password", newPassword)
        })
    }

    suspend fun preferences(session: AccountSession): AccountPreferencesEnvelope =
        decode(AccountPreferencesEnvelope.serializer(), send("GET", "/v1/account/preferences", session))

    /** Patches the given fields; [replace] stores them as the whole settings instead. */
    suspend fun savePreferences(session: AccountSession, fields: JsonObject, replace: Boolean = false): AccountPreferencesEnvelope =
        decode(
            AccountPreferencesEnvelope.serializer(),
            send(if (replace) "PUT" else "PATCH", "/v1/account/preferences", session, fields),
        )

    suspend fun learningData(session: AccountSession, cursor: Long): CloudLearningPage =
        decode(CloudLearningPage.serializer(), send("GET", "/v1/learning?cursor=$cursor", session))

    suspend fun saveLearningData(session: AccountSession, batch: CloudLearningBatch): CloudLearningPage =
        decode(CloudLearningPage.serializer(), send("POST", "/v1/learning", session, batch.body()))

    /** Whether the API takes reports now; false when it can't be asked. */
    suspend fun reportAvailable(): Boolean = try {
        decode(ReportAvailability.serializer(), send("GET", "/v1/reports")).available
    } catch (_: AccountFailure) {
        false
    }

    /** Delivers a report, with the account's token when one is signed in. */
    suspend fun submitReport(session: AccountSession?, report: AIReportSubmission) {
        send("POST", "/v1/reports", session, json.encodeToJsonElement(AIReportSubmission.serializer(), report))
    }

    override suspend fun start(installationToken: String): GuestGrant = try {
        val grant = decode(
            GuestStart.serializer(),
            send("POST", "/v1/guest/start", body = buildJsonObject { put("installationToken", installationToken) }),
        )
        try {
            GuestGrant.Available(grant.session.toSession(), grant.remainingMilliseconds, grant.resumed)
        } catch (_: IllegalArgumentException) {
            throw AccountFailure.InvalidResponse
        }
    } catch (failure: AccountFailure.Http) {
        when (failure.code) {
            "sign_in_required" -> GuestGrant.SignInRequired
            "guest_unavailable" -> GuestGrant.TemporarilyUnavailable
            else -> throw failure
        }
    }

    override suspend fun balance(session: AccountSession): MinuteBalance =
        decode(MinuteBalance.serializer(), send("GET", "/v1/guest/balance", session))

    override suspend fun link(member: AccountSession, guestAccessToken: String): GuestLinkResult =
        linkResult(send("POST", "/v1/guest/link", member, buildJsonObject { put("guestAccessToken", guestAccessToken) }))

    override suspend fun deferLink(member: AccountSession, guestAccessToken: String, guestAccountID: String): GuestLinkResult =
        linkResult(
            send("POST", "/v1/guest/defer-link", member, buildJsonObject {
                put("guestAccessToken", guestAccessToken)
                put("guestAccountID", guestAccountID)
            }),
        )

    private fun linkResult(body: JsonElement): GuestLinkResult = when (
        runCatching { body.jsonObject.getValue("result").jsonPrimitive.content }.getOrNull()
    ) {
        "linked" -> GuestLinkResult.LINKED
        "deferred" -> GuestLinkResult.DEFERRED
        "member_trial_used" -> GuestLinkResult.MEMBER_TRIAL_USED
        else -> throw AccountFailure.InvalidResponse
    }

    private suspend fun signIn(path: String, expectedAccountID: String?, fields: JsonObjectBuilder.() -> Unit): AccountExchange {
        val body = buildJsonObject {
            fields()
            expectedAccountID?.let { put("expectedAccountID", it) }
        }
        val signedIn = decode(SignedIn.serializer(), send("POST", path, body = body))
        val exchange = try {
            AccountExchange(signedIn.session.toSession(), signedIn.profile)
        } catch (_: IllegalArgumentException) {
            throw AccountFailure.InvalidResponse
        }
        // The session must be the profile's, and the account the one asked for.
        if (exchange.session.accountID != exchange.profile.accountID ||
            (expectedAccountID != null && expectedAccountID != exchange.profile.accountID)
        ) throw AccountFailure.InvalidResponse
        return exchange
    }

    /** Any decoding or validation failure, including the core types' own checks, is InvalidResponse. */
    private fun <T> decode(deserializer: DeserializationStrategy<T>, body: JsonElement): T = try {
        json.decodeFromJsonElement(deserializer, body)
    } catch (_: Exception) {
        throw AccountFailure.InvalidResponse
    }

    private suspend fun send(method: String, path: String, session: AccountSession? = null, body: JsonElement? = null): JsonElement {
        val content = when {
            body != null -> body.toString().toRequestBody(jsonType)
            method == "GET" || method == "DELETE" -> null
            else -> "{}".toRequestBody(jsonType)
        }
        val request = Request.Builder().url(base + path).method(method, content)
        session?.let { request.header("Authorization", "Bearer ${it.accessToken}") }
        val call = http.newCall(request.build())
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation(CancelCall(call))
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(AccountFailure.Unavailable)
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        Result.success(response.use(::read))
                    } catch (failure: Exception) {
                        Result.failure(failure as? AccountFailure ?: AccountFailure.Unavailable)
                    }
                    if (continuation.isActive) result.onSuccess { continuation.resume(it) }.onFailure { continuation.resumeWithException(it) }
                }
            })
        }
    }

    private fun read(response: Response): JsonElement {
        val text = response.body?.string().orEmpty()
        if (response.isSuccessful) {
            if (text.isBlank()) return JsonNull
            return try {
                json.parseToJsonElement(text)
            } catch (_: Exception) {
                throw AccountFailure.InvalidResponse
            }
        }
        val code = runCatching { json.parseToJsonElement(text).jsonObject.getValue("error").jsonPrimitive.content }.getOrNull()
        if (response.code in 400..499 && code != null) throw AccountFailure.Http(response.code, code)
        throw AccountFailure.Unavailable
    }

    /** A session as the API sends it: its lifetime is counted from now on this device. */
    @Serializable
    private data class IssuedSession(val accountID: String, val accessToken: String, val expiresInSeconds: Long) {
        fun toSession(): AccountSession {
            require(accountIDPattern.matches(accountID) && accessToken.isNotBlank() && expiresInSeconds > 0)
            return AccountSession(accountID, accessToken, expiresAt = System.currentTimeMillis() + expiresInSeconds * 1_000)
        }
    }

    @Serializable
    private data class SignedIn(val session: IssuedSession, val profile: AccountProfile)

    @Serializable
    private data class GuestStart(val session: IssuedSession, val remainingMilliseconds: Long, val resumed: Boolean)

    @Serializable
    private data class ReportAvailability(val available: Boolean)

    private companion object {
        val jsonType = "application/json; charset=utf-8".toMediaType()
    }
}
