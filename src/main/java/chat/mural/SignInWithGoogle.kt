/*
 * Gets a Google ID token through Credential Manager, with the caller's nonce placed in the
 * request, and returns the token string. A dismissed picker turns into a cancellation exception;
 * other exceptions, including an unexpected credential type, surface as AccountFailure.Google.
 */
package chat.mural

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import chat.mural.core.AccountFailure
import chat.mural.network.ManagedAccountConfiguration
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException

@Suppress("TooGenericExceptionCaught")
internal suspend fun MainActivity.signInWithGoogle(
    config: ManagedAccountConfiguration,
    nonce: String,
): String {
    return try {
        val option = GetSignInWithGoogleOption.Builder(config.googleServerClientID)
            .setNonce(nonce)
            .build()

        val manager = CredentialManager.create(this)
        val result = manager.getCredential(
            context = this,
            request = GetCredentialRequest.Builder().addCredentialOption(option).build(),
        )
        val credential = result.credential
        // Only a Google ID token custom credential can be parsed below; anything else counts as a
        // failed sign-in.
        if (
            credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            throw AccountFailure.Google
        }
        GoogleIdTokenCredential.createFrom(credential.data).idToken
    } catch (_: GetCredentialCancellationException) {
        // Dismissing the picker is raised as cancellation rather than an account error.
        throw CancellationException("Google sign-in cancelled")
    } catch (_: NoCredentialException) {
        throw AccountFailure.Google
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Any other Credential Manager failure is reported as a Google account failure.
        throw AccountFailure.Google
    }
}
