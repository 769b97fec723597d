/*
 * Holds the practice settings an account stores, copied from and back onto local Preferences.
 * fields encodes them as a JSON object keyed by property name; changesFrom diffs two copies, merge
 * overlays a patch and revalidates, and acknowledge clears pending fields already sent.
 */
package chat.mural.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The account-owned practice settings. */
@Serializable
data class AccountLearningPreferences(
    val learningLanguageID: String,
    val meaningLanguage: String,
    val meaningVisible: Boolean,
    val sessionMinutes: Int,
    val interests: String
) {
    constructor(local: Preferences) : this(
        learningLanguageID = local.learningLanguageID,
        meaningLanguage = local.meaningLanguage,
        meaningVisible = local.meaningVisible,
        sessionMinutes = local.sessionMinutes,
        interests = local.interests
    )

    fun validate() {
        val sessionValid = sessionMinutes in 1..60
        // Interests allow at most 500 characters and no control characters other than tab, newline
        // and carriage return.
        val interestsValid = interests.length <= 500 && interests.all { character -> character >= ' ' || character == '\t' || character == '\n' || character == '\r' }
        if (LanguageRegistry[learningLanguageID] == null || meaningLanguage !in MeaningLanguages.all || !sessionValid || !interestsValid) throw AccountFailure.InvalidResponse
    }

    /**
     * Only these five account fields replace the local values; every other Preferences field is
     * kept as it was.
     */
    fun applyTo(local: Preferences): Preferences = local.copy(
        learningLanguageID = learningLanguageID,
        meaningVisible = meaningVisible,
        meaningLanguage = meaningLanguage,
        sessionMinutes = sessionMinutes,
        interests = interests
    )

    fun fields(): JsonObject = Json.encodeToJsonElement(serializer(), this).jsonObject

    /** Returns only the fields whose values differ from [old]. */
    fun changesFrom(old: AccountLearningPreferences): JsonObject {
        val before = old.fields()
        // For example, if only sessionMinutes went from 10 to 15, the result is just
        // {sessionMinutes: 15}.
        return JsonObject(fields().filterNot { field -> before[field.key] == field.value })
    }

    companion object {
        fun merge(value: AccountLearningPreferences, patch: JsonObject): AccountLearningPreferences {
            // Patch keys override matching keys from value; with the default Json settings an
            // unknown key or wrong-typed value makes decoding throw.
            val next = Json.decodeFromJsonElement(serializer(), JsonObject(value.fields() + patch))
            next.validate()
            return next
        }

        /** Drops pending fields that were sent with the same value. */
        fun acknowledge(pending: JsonObject, sent: JsonObject): JsonObject =
            JsonObject(pending.filterNot { field -> sent[field.key] == field.value })
    }
}
