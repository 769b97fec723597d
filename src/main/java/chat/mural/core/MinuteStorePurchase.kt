/*
 * Purchase with a valid token and positive quantity; toString output never includes the token.
 */
package chat.mural.core

class MinuteStorePurchase(
    val token: String,
    val state: MinuteStorePurchaseState,
    val quantity: Int = 1,
) {
    init {
        require(validPurchaseToken(token) && quantity > 0)
    }

    override fun toString(): String = "MinuteStorePurchase(redacted)"
}
