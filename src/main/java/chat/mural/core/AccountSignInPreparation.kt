/*
 * Waits up to ten seconds for a startup job, and runs a callback if that time runs out.
 */
package chat.mural.core

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitLocalSignInStartup(
    job: Job?,
    onTimeout: () -> Unit
): Boolean {
    // A null job skips the join, so it counts as finished at once.
    val completed = withTimeoutOrNull(10_000) {
        job?.join()
        true
    } ?: false

    if (!completed) onTimeout()

    return completed
}
