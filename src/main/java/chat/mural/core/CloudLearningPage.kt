/*
 * Serializable page of learning items for one account, with an optional cursor and a flag for
 * further pages; validate rejects a page that breaks its rules.
 */
package chat.mural.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNull

@Serializable
data class CloudLearningPage(
    val schemaVersion: Int,
    val accountID: String,
    val items: List<CloudLearningItem>,
    val cursor: Long? = null,
    val more: Boolean = false,
) {
    /** Throws IllegalArgumentException unless the page belongs to [account] and its items are well-formed. */
    fun validate(account: String) {
        // A null cursor counts as 0 and passes, and a page of up to 100 items fails if any two
        // share a key.
        require(
            schemaVersion == 1 &&
                accountID == account &&
                (cursor ?: 0L) >= 0L &&
                items.size <= 100 &&
                items.map { it.key }.distinct().size == items.size,
        )
        // A missing or JSON null payload requires deleted to be true, and any other payload
        // requires it to be false.
        require(
            items.all {
                (it.kind in listOf("session", "word", "hiddenWord")) &&
                    it.id.isNotEmpty() &&
                    it.version > 0 &&
                    it.deleted == (it.payload == null || it.payload is JsonNull)
            },
        )
    }
}
