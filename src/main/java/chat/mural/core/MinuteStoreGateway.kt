/*
 * Abstraction over a billing store that streams outcome events and answers suspending queries for
 * billing region, offers by product ID and purchases.
 */
package chat.mural.core

import kotlinx.coroutines.flow.Flow

interface MinuteStoreGateway {
    val events: Flow<MinuteStoreEvent>
    suspend fun connect()
    suspend fun billingRegion(): String?
    suspend fun offers(productIDs: List<String>): List<MinuteStoreOffer>
    suspend fun purchases(): List<MinuteStorePurchase>
    fun close()
}
