package chat.mural.network

import android.app.Activity
import android.content.Context
import chat.mural.core.MinuteStoreEvent
import chat.mural.core.MinuteStoreGateway
import chat.mural.core.MinuteStoreOffer
import chat.mural.core.MinuteStoreOutcome
import chat.mural.core.MinuteStorePurchase
import chat.mural.core.MinuteStorePurchaseState
import chat.mural.core.PlayOrderBinding
import chat.mural.core.validPurchaseToken
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The minute store over Play Billing: one-time products, each listed offer keyed by a fresh UUID
 * handle that [launch] takes back.
 */
class PlayMinuteStore(context: Context) : MinuteStoreGateway {
    private val updates = MutableSharedFlow<MinuteStoreEvent>(extraBufferCapacity = 16)
    override val events: Flow<MinuteStoreEvent> = updates
    private val details = mutableMapOf<String, ProductDetails>()
    private val client = BillingClient.newBuilder(context)
        .setListener { result, purchases ->
            updates.tryEmit(MinuteStoreEvent(outcome(result), purchases.orEmpty().mapNotNull(::storePurchase)))
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Throws IllegalStateException when Play's billing service can't be had. */
    override suspend fun connect() {
        if (client.isReady) return
        suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (!continuation.isActive) return
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) continuation.resume(Unit)
                    else continuation.resumeWithException(IllegalStateException("billing ${result.responseCode}"))
                }

                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    /** The Play country of the signed-in store account, or null when Play doesn't say. */
    override suspend fun billingRegion(): String? = suspendCancellableCoroutine { continuation ->
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { result, config ->
            val region = config?.countryCode.takeIf { result.responseCode == BillingClient.BillingResponseCode.OK }
            if (continuation.isActive) continuation.resume(region)
        }
    }

    /** One-time products Play lists among [productIDs]; products without a one-time price are left out. */
    override suspend fun offers(productIDs: List<String>): List<MinuteStoreOffer> {
        if (productIDs.isEmpty()) return emptyList()
        val params = QueryProductDetailsParams.newBuilder().setProductList(productIDs.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
        }).build()
        val listed = suspendCancellableCoroutine { continuation ->
            client.queryProductDetailsAsync(params) { result, list ->
                if (continuation.isActive) continuation.resume(list.takeIf { result.responseCode == BillingClient.BillingResponseCode.OK }.orEmpty())
            }
        }
        return listed.mapNotNull { product ->
            val price = product.oneTimePurchaseOfferDetails ?: return@mapNotNull null
            val offer = MinuteStoreOffer(UUID.randomUUID().toString(), product.productId, price.priceCurrencyCode, price.priceAmountMicros, price.formattedPrice)
            details[offer.handle] = product
            offer
        }
    }

    /** The account's unconsumed one-time purchases, purchased or pending. */
    override suspend fun purchases(): List<MinuteStorePurchase> = suspendCancellableCoroutine { continuation ->
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { result, list ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException("billing ${result.responseCode}"))
            } else if (continuation.isActive) continuation.resume(list.mapNotNull(::storePurchase))
        }
    }

    /**
     * Opens Play's purchase flow for a listed offer, bound to the order: the purchase carries the
     * binding's obfuscated account and profile ids. The purchase itself arrives through [events].
     */
    fun launch(activity: Activity, offer: MinuteStoreOffer, binding: PlayOrderBinding): MinuteStoreOutcome {
        val product = details[offer.handle] ?: return MinuteStoreOutcome.FAILED
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()))
            .setObfuscatedAccountId(binding.obfuscatedAccountID)
            .setObfuscatedProfileId(binding.obfuscatedProfileID)
            .build()
        val result = client.launchBillingFlow(activity, params)
        return if (result.responseCode == BillingClient.BillingResponseCode.OK) MinuteStoreOutcome.OPENED else outcome(result)
    }

    override fun close() {
        client.endConnection()
    }

    private fun outcome(result: BillingResult): MinuteStoreOutcome = when (result.responseCode) {
        BillingClient.BillingResponseCode.OK -> MinuteStoreOutcome.PURCHASES_UPDATED
        BillingClient.BillingResponseCode.USER_CANCELED -> MinuteStoreOutcome.CANCELED
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> MinuteStoreOutcome.ALREADY_OWNED
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> MinuteStoreOutcome.UNAVAILABLE
        else -> MinuteStoreOutcome.FAILED
    }

    /** Purchased and pending purchases with a well-formed token; anything else is left out. */
    private fun storePurchase(purchase: Purchase): MinuteStorePurchase? {
        val state = when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> MinuteStorePurchaseState.PURCHASED
            Purchase.PurchaseState.PENDING -> MinuteStorePurchaseState.PENDING
            else -> return null
        }
        if (!validPurchaseToken(purchase.purchaseToken)) return null
        return MinuteStorePurchase(purchase.purchaseToken, state, purchase.quantity)
    }
}
