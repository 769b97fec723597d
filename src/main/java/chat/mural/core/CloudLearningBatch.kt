/*
 * Wraps pending learning changes with a request ID and builds the JSON body that carries their
 * mutations.
 */
package chat.mural.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import java.util.UUID

@Serializable
data class CloudLearningBatch(
    val requestID: String = UUID.randomUUID().toString(),
    val pending: List<CloudLearningPending>,
) {
    fun body(): JsonObject = buildJsonObject {
        put("requestID", requestID)
        put("mutations", CloudLearningData.json.encodeToJsonElement(pending.map { it.mutation }))
    }
}
