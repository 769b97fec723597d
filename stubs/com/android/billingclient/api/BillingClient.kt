// Stand-in for Play Billing (com.android.billingclient:billing 7.1.1), test and start time only:
// the classes and members PlayMinuteStore calls, with the library's own names and signatures. The
// real AAR is on the main compile class path only. Play's side is BillingStandIn: it answers unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    /** Response codes as Play reports them. */
    annotation class BillingResponseCode {
        /**
         * Only these codes are defined; the library also has FEATURE_NOT_SUPPORTED (-2),
         * ITEM_NOT_OWNED (8) and NETWORK_ERROR (12).
         */
        companion object {
            const val SERVICE_DISCONNECTED = -1
            const val OK = 0
            const val USER_CANCELED = 1
            const val SERVICE_UNAVAILABLE = 2
            const val BILLING_UNAVAILABLE = 3
            const val ITEM_UNAVAILABLE = 4
            const val DEVELOPER_ERROR = 5
            const val ERROR = 6
            const val ITEM_ALREADY_OWNED = 7
        }
    }

    annotation class ProductType {
        companion object {
            const val INAPP = "inapp"
            const val SUBS = "subs"
        }
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(params: PendingPurchasesParams): Builder = this

        /**
         * This builds even without a listener or a call to enablePendingPurchases, where the
         * library's build throws IllegalArgumentException.
         */
        fun build(): BillingClient = BillingClient(listener)
    }

    var isReady: Boolean = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // Setup finishes at once, on the caller's thread and always with OK, and
        // onBillingServiceDisconnected is never called; the library connects to Play
        // asynchronously and can report BILLING_UNAVAILABLE or a later disconnection.
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        this.listener?.let(BillingStandIn.listeners::add)
    }

    fun endConnection() {
        isReady = false
        listener?.let(BillingStandIn.listeners::remove)
    }

    fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        listener.onBillingConfigResponse(BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED), BillingConfig(BillingStandIn.countryCode))
    }

    /** Lists the asked products Play sells, each with its listed price. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!isReady) return listener.onProductDetailsResponse(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), emptyList())
        // Subscription products are dropped and the answer comes synchronously on the caller's
        // thread; the library answers asynchronously and lists subscriptions too.
        val listed = params.products.filter { it.productType == ProductType.INAPP }.mapNotNull { BillingStandIn.details(it.productId) }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), listed)
    }

    /** The unconsumed purchases Play holds: none, unless a test set one. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        if (!isReady) return listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), emptyList())
        // The asked product type is ignored and every held purchase is returned, where the library
        // lists only purchases of that type.
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), BillingStandIn.held())
    }

    /**
     * Play's purchase screen: the person leaves it without paying (USER_CANCELED), unless a test
     * set the next purchase. The flow's end reaches the listener later, on the main thread.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        val product = params.products.singleOrNull()?.productDetails ?: return BillingResult(BillingResponseCode.DEVELOPER_ERROR)
        if (BillingStandIn.held().any { product.productId in it.products }) return BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED)
        val state = BillingStandIn.takeNextPurchase()
        val update: () -> Unit = if (state == null) {
            { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        } else {
            val purchase = Purchase(
                "GPA.${UUID.randomUUID()}",
                "standin.${UUID.randomUUID()}${UUID.randomUUID()}".replace("-", ""),
                listOf(product.productId),
                state,
                1,
                AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId),
            )
            BillingStandIn.hold(purchase)
            ({ listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase)) })
        }
        Handler(Looper.getMainLooper()).post(update)
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String = "") {
    override fun toString(): String = "Response Code: $responseCode, Debug Message: $debugMessage"
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, productDetails: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface BillingConfigResponseListener {
    fun onBillingConfigResponse(result: BillingResult, config: BillingConfig?)
}

class BillingConfig internal constructor(val countryCode: String)

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts(): Builder = this

        fun build(): PendingPurchasesParams = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class GetBillingConfigParams private constructor() {
    class Builder internal constructor() {
        fun build(): GetBillingConfigParams = GetBillingConfigParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class QueryProductDetailsParams private constructor(internal val products: List<Product>) {
    class Product private constructor(internal val productId: String, internal val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String): Builder = apply { this.productId = productId }

            fun setProductType(productType: String): Builder = apply { this.productType = productType }

            fun build(): Product = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = emptyList<Product>()

        fun setProductList(products: List<Product>): Builder = apply { this.products = products }

        fun build(): QueryProductDetailsParams = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class QueryPurchasesParams private constructor(internal val productType: String) {
    class Builder internal constructor() {
        private var productType = ""

        fun setProductType(productType: String): Builder = apply { this.productType = productType }

        fun build(): QueryPurchasesParams = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(
    internal val products: List<ProductDetailsParams>,
    internal val obfuscatedAccountId: String?,
    internal val obfuscatedProfileId: String?,
) {
    class ProductDetailsParams private constructor(internal val productDetails: ProductDetails?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails): Builder = apply { this.productDetails = productDetails }

            fun build(): ProductDetailsParams = ProductDetailsParams(productDetails)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = emptyList<ProductDetailsParams>()
        private var obfuscatedAccountId: String? = null
        private var obfuscatedProfileId: String? = null

        fun setProductDetailsParamsList(products: List<ProductDetailsParams>): Builder = apply { this.products = products }

        fun setObfuscatedAccountId(obfuscatedAccountId: String): Builder = apply { this.obfuscatedAccountId = obfuscatedAccountId }

        fun setObfuscatedProfileId(obfuscatedProfileId: String): Builder = apply { this.obfuscatedProfileId = obfuscatedProfileId }

        fun build(): BillingFlowParams = BillingFlowParams(products, obfuscatedAccountId, obfuscatedProfileId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
