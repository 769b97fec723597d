/*
 * Reset challenge; construction rejects bad IDs or timings, and toString hides every field.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
data class EmailPasswordResetChallenge(
    val challengeID: String,
    val expiresInSeconds: Int,
    val resendAfterSeconds: Int
) {
    init {
        require(accountIDPattern.matches(challengeID))
        // E.g. expiry 300 permits resend delays 0..300; expiry 0 throws.
        require(expiresInSeconds in 1..600 && resendAfterSeconds in 0..expiresInSeconds)
    }

    override fun toString(): String = "EmailPasswordResetChallenge(redacted)"
}
