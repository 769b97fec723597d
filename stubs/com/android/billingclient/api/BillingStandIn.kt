// Play's side of the billing stand-in (no class of the real library): what the store sells and
// the purchases it holds. It answers unpaid: a purchase comes to exist only through a test's own
// call (setNextPurchase), never by itself.
package com.android.billingclient.api

import android.os.Handler
import android.os.Looper
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object BillingStandIn {
    private class Listing(val micros: Long, val currency: String)

    private val catalog = ConcurrentHashMap<String, Listing>()
    private val purchases = ConcurrentHashMap<String, Purchase>()
    internal val listeners = CopyOnWriteArrayList<PurchasesUpdatedListener>()
    @Volatile private var next: Int? = null

    /** The Play country of the store account on the device. */
    @Volatile var countryCode: String = "US"

    /** The console's side: Play sells [productId] at [micros] of [currency] (ISO 4217). */
    fun list(productId: String, micros: Long, currency: String) {
        catalog[productId] = Listing(micros, currency)
    }

    /** A test's own call: the next purchase flow ends in a purchase, pending while [pending]. */
    fun setNextPurchase(pending: Boolean = false) {
        next = if (pending) Purchase.PurchaseState.PENDING else Purchase.PurchaseState.PURCHASED
    }

    /** A test's own call: the payment of every pending purchase clears, and the app is told. */
    fun completePending() {
        val settled = purchases.values.filter { it.purchaseState == Purchase.PurchaseState.PENDING }.map {
            Purchase(it.orderId, it.purchaseToken, it.products, Purchase.PurchaseState.PURCHASED, it.quantity, it.accountIdentifiers)
        }
        if (settled.isEmpty()) return
        settled.forEach(::hold)
        Handler(Looper.getMainLooper()).post {
            listeners.forEach { it.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), settled) }
        }
    }

    /** What Play's server says of a purchase token (the managed stand-in asks, as the real API asks Play). */
    fun purchase(token: String): Purchase? = purchases[token]

    /** The server consumes a credited purchase: Play holds it no more. */
    fun consume(token: String) {
        purchases.remove(token)
    }

    /** Forgets purchases and a purchase set but not made; the catalog stays. */
    fun reset() {
        purchases.clear()
        next = null
        countryCode = "US"
    }

    internal fun takeNextPurchase(): Int? = next.also { next = null }

    internal fun hold(purchase: Purchase) {
        purchases[purchase.purchaseToken] = purchase
    }

    internal fun held(): List<Purchase> = purchases.values.toList()

    internal fun details(productId: String): ProductDetails? = catalog[productId]?.let {
        val format = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(it.currency) }
        val price = format.format(BigDecimal.valueOf(it.micros, 6))
        ProductDetails(productId, BillingClient.ProductType.INAPP, productId, ProductDetails.OneTimePurchaseOfferDetails(it.micros, it.currency, price))
    }
}
