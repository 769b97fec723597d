/*
 * Adapts a suspend clear function into a scope-taking action that clears the acknowledged value
 * when it is invoked.
 */
package chat.mural.core

import kotlinx.coroutines.CoroutineScope

internal class RecoverAcknowledgedOwnerAction(
    private val clear: suspend (String) -> Unit,
    private val acknowledged: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        clear(acknowledged)
    }
}
