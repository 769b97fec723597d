package chat.mural.core

import java.math.BigDecimal
import java.util.Currency
import kotlinx.serialization.Serializable

/**
 * A minute pack as the managed API lists it: the store's product id, its price in the currency's
 * minor units ([unitAmount], e.g. cents) and the minutes it adds.
 */
@Serializable
data class MinuteProduct(
    val providerProduct: String,
    val currency: String,
    val unitAmount: Long,
    val minutes: Int,
) {
    /**
     * The price in micros, as the store quotes it: 499 USD cents give 4,990,000.
     */
    fun expectedMicros(): Long =
        BigDecimal.valueOf(unitAmount, Currency.getInstance(currency.uppercase()).defaultFractionDigits)
            .movePointRight(6)
            .longValueExact()
}
