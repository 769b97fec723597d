/*
 * Serializable enum of evidence kinds; the lowercase constant names are also their serialized
 * names.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
enum class EvidenceKind { exposure, understanding, assisted, independent, lapse }
