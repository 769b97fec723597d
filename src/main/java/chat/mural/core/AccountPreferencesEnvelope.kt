/*
 * Serializable wrapper pairing an account ID with learning preferences, which may be null.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
data class AccountPreferencesEnvelope(
    val accountID: String,
    val settings: AccountLearningPreferences?,
)
