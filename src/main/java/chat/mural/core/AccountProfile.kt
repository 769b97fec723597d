/*
 * Serializable account record validated at construction; any failed check throws
 * IllegalArgumentException.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
data class AccountProfile(val accountID: String, val email: String?, val providers: List<String>, val createdAt: String, val emailSignIn: Boolean = false) {
    init {
        // Email, when present, is capped at 254 characters and may contain no control characters.
        require(accountIDPattern.matches(accountID)); require(email == null || (email.length <= 254 && email.none(Char::isISOControl)))
        // One or two providers are allowed, each from a fixed set of four.
        require(providers.isNotEmpty() && providers.size <= 2 && providers.all { it == "google" || it == "apple" || it == "demo" || it == "email" }); require(createdAt.length <= 40)
    }
    /**
     * Hides every field, including email, from string output.
     */
    override fun toString() = "AccountProfile(redacted)"
}
