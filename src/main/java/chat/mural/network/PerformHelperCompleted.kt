/*
 * Handles one parsed streaming event of a meaning request, chosen by its type field. Delta events
 * append to the shared text reference and pass the whole text so far, not just the delta, to
 * onText on the callbacks context. A completed event yields its result object, and an error event
 * throws Unconfirmed.
 */
package chat.mural.network

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class PerformHelperCompleted(
    private val text: Ref.ObjectRef<String>,
    private val callbacks: CoroutineContext,
    private val onText: (String) -> Unit,
) {
    suspend operator fun invoke(event: JsonObject): JsonObject? {
        // Missing or unrecognised types fall through to return null.
        when (event["type"]?.jsonPrimitive?.contentOrNull) {
            "mural.meaning.delta" -> {
                val delta = event["delta"]?.jsonPrimitive?.contentOrNull
                    ?: throw HostedFailure.InvalidResponse
                text.element += delta
                // Accumulated streamed text is capped at 64 KiB.
                if (text.element.toByteArray().size > 65536)
                    throw HostedFailure.InvalidResponse
                withContext(callbacks) { onText(text.element) }
            }
            "mural.meaning.completed" -> return event["result"] as? JsonObject
                ?: throw HostedFailure.InvalidResponse
            "mural.meaning.error" -> throw HostedFailure.Unconfirmed
        }
        return null
    }
}
