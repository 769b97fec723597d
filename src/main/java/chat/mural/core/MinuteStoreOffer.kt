/*
 * Store offer validated on construction, so a malformed handle, product ID, currency, price or
 * label throws IllegalArgumentException; matches then compares the offer against a MinuteProduct.
 */
package chat.mural.core

data class MinuteStoreOffer(
    val handle: String,
    val productID: String,
    val currency: String,
    val priceMicros: Long,
    val formattedPrice: String,
) {
    init {
        require(minuteUUID.matches(handle))
        require(minuteIdentifier.matches(productID))
        require(currency.matches(Regex("""[A-Z]{3}""")))
        // Prices are in micros, so the upper bound is 100,000,000 whole currency units.
        require(priceMicros in 1..100_000_000_000_000)
        require(formattedPrice.isNotBlank())
        require(formattedPrice.length <= 100)
        require(formattedPrice.none { Character.isISOControl(it) })
    }

    /**
     * The product's currency is uppercased before comparing, and the price must equal
     * expectedMicros exactly.
     */
    fun matches(product: MinuteProduct): Boolean =
        productID == product.providerProduct &&
            currency == product.currency.uppercase() &&
            priceMicros == product.expectedMicros()
}
