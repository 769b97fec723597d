/*
 * Holds the sign-in types: session tokens, the Google challenge, the result of an exchange, the
 * outcomes of linking guest minutes, and the two conversation providers.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

/** Account and challenge ids: 1 to 128 letters, digits, '-' or '_'. */
val accountIDPattern = Regex("[A-Za-z0-9_-]{1,128}")

/** A signed-in account's tokens; [expiresAt] is in epoch milliseconds. */
@Serializable
data class AccountSession(
    val accountID: String,
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresAt: Long,
) {
    // Expiry is exclusive, so expiresAt 1000 with now 1000 gives false.
    fun isValid(now: Long): Boolean = now < expiresAt

    // Keeps the tokens out of logs and string output; equality and copy still use every field.
    override fun toString(): String = "AccountSession(redacted)"
}

/** A sign-in challenge: its nonce goes into the Google request and back with the token. */
@Serializable
data class AccountChallenge(val challengeID: String, val nonce: String) {
    override fun toString(): String = "AccountChallenge(redacted)"
}

/** What a completed sign-in gives: the new session and the account's profile. */
data class AccountExchange(val session: AccountSession, val profile: AccountProfile)

enum class GuestLinkResult { LINKED, DEFERRED, MEMBER_TRIAL_USED }

enum class ConversationProvider { PERSONAL_KEY, HOSTED_MINUTES }
