/*
 * Pairs a CloudLearningMutation with a nonce that defaults to a random UUID string.
 */
package chat.mural.core

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class CloudLearningPending(
    val nonce: String = UUID.randomUUID().toString(),
    val mutation: CloudLearningMutation
)
