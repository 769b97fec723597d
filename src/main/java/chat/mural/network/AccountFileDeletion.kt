/*
 * Deletes, through sync, the file looked up by the stored id.
 */
package chat.mural.network

internal class AccountFileDeletion(
    private val sync: AccountLearningSync,
    private val id: String
) {
    suspend fun execute() {
        sync.file(id).delete()
    }
}
