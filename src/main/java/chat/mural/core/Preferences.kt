package chat.mural.core

import kotlinx.serialization.Serializable

/**
 * Local settings kept in the archive. [aiConsentVersion] is the accepted AI consent version; null
 * means none was given.
 */
@Serializable
data class Preferences(
    val learningLanguageID: String = LanguageRegistry.defaultID,
    val meaningLanguage: String = "English",
    val meaningVisible: Boolean = true,
    val sessionMinutes: Int = 10,
    val interests: String = "",
    val hiddenWords: List<String> = emptyList(),
    val hasOnboarded: Boolean = false,
    val aiConsentVersion: Int? = null,
)
