/*
 * Store notification pairing an outcome with at most 100 purchases; toString shows only the count,
 * keeping purchase details out.
 */
package chat.mural.core

data class MinuteStoreEvent(
    val outcome: MinuteStoreOutcome,
    val purchases: List<MinuteStorePurchase> = emptyList(),
) {
    init {
        require(purchases.size <= 100)
    }

    override fun toString(): String =
        "MinuteStoreEvent($outcome, count=${purchases.size})"
}
