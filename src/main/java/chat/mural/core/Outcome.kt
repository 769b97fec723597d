/*
 * Serializable result classification whose lowercase constant names are its serialized values.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
enum class Outcome {
    success,
    partial,
    breakdown,
    uncertain;
}
