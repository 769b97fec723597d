package chat.mural.core

import kotlinx.serialization.Serializable

/** Serialized by constant name, so renaming a constant changes the encoded value. */
@Serializable
enum class Speaker { user, assistant }

/**
 * One caption piece of a talk. [revision] grows with each correction; times are milliseconds from
 * the start of the talk.
 */
@Serializable
data class Fragment(
    val id: String,
    val speaker: Speaker,
    val text: String,
    val revision: Int = 0,
    val startMS: Int = 0,
    val endMS: Int = startMS,
    val typed: Boolean = false,
    val meaningVisible: Boolean = false,
)
