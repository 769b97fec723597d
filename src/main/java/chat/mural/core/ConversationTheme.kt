/*
 * Immutable, serializable record that describes one conversation theme, including the proficiency
 * level it requires as an Int.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization decoding fails if any field is missing.
 */
@Serializable
data class ConversationTheme(
    val id: String,
    val title: String,
    val subtitle: String,
    val symbol: String,
    val category: String,
    val situation: String,
    val requiredProficiencyLevel: Int,
)
