/*
 * Runs one account mutation at a time: submit takes a ticket from begin, which refuses while busy,
 * then launches prepare followed by mutate, and in a finally block ends the ticket and calls
 * finished. busy exposes the flag to observers.
 */
package chat.mural.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Serializes account mutations so only one runs at a time. */
class AccountMutationCoordinator(private val scope: CoroutineScope) {
    private var generation = 0L
    private val mutableBusy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = mutableBusy.asStateFlow()

    fun begin(): Long? {
        if (mutableBusy.value) return null
        mutableBusy.value = true
        generation += 1
        return generation
    }

    fun end(ticket: Long) {
        // Only the most recent ticket clears busy, so a stale ticket ending late cannot free a
        // newer mutation.
        if (ticket == generation) mutableBusy.value = false
    }

    fun submit(prepare: suspend () -> Boolean, mutate: suspend () -> Unit, finished: () -> Unit = {}): Boolean {
        val ticket = begin() ?: return false
        // UNDISPATCHED runs prepare on the caller's thread until its first suspension.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                if (prepare()) {
                    coroutineContext.ensureActive()
                    mutate()
                }
            } finally {
                end(ticket)
                finished()
            }
        }
        return true
    }
}
