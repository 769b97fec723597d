/*
 * Binds an order ID to account and profile values, rejects invalid values at construction, and
 * keeps all three out of toString.
 */
package chat.mural.core

public data class PlayOrderBinding(
    val orderID: String,
    val obfuscatedAccountID: String,
    val obfuscatedProfileID: String,
) {
    init {
        // Throws IllegalArgumentException unless both 64-character fields are lowercase hex.
        require(
            minuteUUID.matches(orderID) &&
                Regex("[a-f0-9]{64}").matches(obfuscatedAccountID) &&
                Regex("[a-f0-9]{64}").matches(obfuscatedProfileID)
        )
    }
    override fun toString(): String = "PlayOrderBinding(redacted)"
}
