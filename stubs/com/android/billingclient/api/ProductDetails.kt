// Stand-in for Play Billing's ProductDetails, Purchase and AccountIdentifiers (7.1.1), test and
// start time only: the getters PlayMinuteStore and the managed stand-in read.
package com.android.billingclient.api

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val title: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class OneTimePurchaseOfferDetails internal constructor(
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val formattedPrice: String,
    )
}

/**
 * Built here from its fields, whereas the library's public constructor takes the purchase JSON and
 * its signature.
 */
class Purchase internal constructor(
    val orderId: String?,
    val purchaseToken: String,
    val products: List<String>,
    val purchaseState: Int,
    val quantity: Int,
    val accountIdentifiers: AccountIdentifiers?,
) {
    annotation class PurchaseState {
        companion object {
            const val UNSPECIFIED_STATE = 0
            const val PURCHASED = 1
            const val PENDING = 2
        }
    }
}

class AccountIdentifiers internal constructor(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)
