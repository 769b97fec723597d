package chat.mural.network

import kotlinx.coroutines.delay

internal class ChangeRefresh(
    private val revision: Int,
    private val sync: AccountLearningSync,
    private val generation: Int
) {
    suspend fun execute() {
        // The one-second wait lets later changes bump the revision, so only the newest proceeds.
        delay(1000)
        // A newer change or account switch supersedes this refresh
        if (revision != sync.changeRevision || generation != sync.generation) {
            return
        }
        sync.observe()
        sync.refresh()
    }
}
