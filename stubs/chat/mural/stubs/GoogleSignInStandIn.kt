// Stands in for Google sign-in (Credential Manager with googleid): a credential provider, present only
// in tests and the start command, that hands back a Google ID token for a test address.
package chat.mural.stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * The pre-Android-14 Credential Manager provider that androidx.credentials finds through a
 * service's `androidx.credentials.CREDENTIAL_PROVIDER_KEY` meta-data. For a Sign in with Google
 * request it answers with an ID token for [address], carrying the request's nonce and signed with
 * a key the managed stand-in checks.
 */
class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // Only a Sign in with Google option is answered here, so a request carrying just a
        // GetGoogleIdOption gets NoCredentialException. Google's own provider answers both kinds
        // of option.
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            // No account chooser is shown. The callback fires at once with a token for the fixed
            // address, or with a cancellation when cancel is set.
            when {
                // The user closed the account chooser.
                cancel -> callback.onError(GetCredentialCancellationException("Sign-in cancelled"))
                option == null -> callback.onError(NoCredentialException("No Google account for this request"))
                else -> callback.onResult(
                    GetCredentialResponse(
                        GoogleIdTokenCredential.Builder()
                            .setId(address)
                            .setIdToken(issue(address, option.serverClientId, option.nonce))
                            .build(),
                    ),
                )
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Only Google sign-in is stood in")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        // Nothing is cleared, because this provider keeps no credential state, and the call always
        // succeeds.
        executor.execute { callback.onResult(null) }
    }

    companion object {
        /** The Google account the chooser picks; a test may pick another. */
        @Volatile var address = "learner@example.com"
        /** When set, the chooser is dismissed instead. */
        @Volatile var cancel = false
        private val key = ByteArray(32).also(SecureRandom()::nextBytes)
        private val encoder = Base64.getUrlEncoder().withoutPadding()

        /**
         * Makes androidx.credentials pick this provider in the running Robolectric app: the
         * framework credential service is made unavailable (as on a device without it), and a
         * service naming this class in its meta-data is added to the app's package.
         */
        fun install(context: Context) {
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(context.packageManager).addOrUpdateService(
                ServiceInfo().apply {
                    packageName = context.packageName
                    name = "chat.mural.stubs.GoogleSignInStandInService"
                    metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name) }
                },
            )
        }

        /** An ID token (header.claims.signature, HMAC-SHA256) as Google would issue it. */
        fun issue(address: String, audience: String, nonce: String?): String {
            val now = System.currentTimeMillis() / 1000
            val claims = buildJsonObject {
                put("iss", "https://accounts.google.com")
                put("aud", audience)
                put("sub", subject(address))
                put("email", address)
                put("email_verified", true)
                nonce?.let { put("nonce", it) }
                put("iat", now)
                put("exp", now + 3600)
            }
            // The token is signed with HS256 under a random key made once per process, so only
            // verify in the same process accepts it. Google signs ID tokens with RS256, and they
            // can be checked against its public keys.
            val unsigned = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
                encoder.encodeToString(claims.toString().toByteArray())
            return unsigned + "." + encoder.encodeToString(sign(unsigned))
        }

        /** The claims of a token this stand-in issued that hasn't expired, or null. */
        fun verify(token: String): JsonObject? {
            val parts = token.split('.')
            if (parts.size != 3) return null
            val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
            if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) return null
            val claims = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull()
                ?: return null
            val expires = runCatching { claims.getValue("exp").jsonPrimitive.long }.getOrNull() ?: return null
            return claims.takeIf { it["iss"]?.jsonPrimitive?.content == "https://accounts.google.com" && expires > System.currentTimeMillis() / 1000 }
        }

        /** The same Google user for the same address. */
        private fun subject(address: String): String =
            sign("sub:" + address.lowercase()).take(12).joinToString("") { "%02x".format(it) }

        private fun sign(text: String): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())
    }
}
