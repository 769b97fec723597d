/*
 * Purchase state lives in a MutableStateFlow of MinutePurchaseState, and the message text lives in
 * a Compose-observed error string. refresh connects to Play, asks the API for packs in Play's
 * billing region, lists only packs with a matching Play offer, reads the balance and then settles
 * the purchases Play still holds. launch stores a fresh order id for the account before opening
 * Play's flow. Results from launch and from the store's event stream both go through reported, and
 * completed purchases end in settle. guarded and failed turn any failure into an outcome and its
 * message. The private MinutePurchaseClient makes the two API calls over OkHttp.
 */
package chat.mural

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import chat.mural.core.AccountFailure
import chat.mural.core.AccountSession
import chat.mural.core.AccountState
import chat.mural.core.MinuteProduct
import chat.mural.core.MinuteStoreOutcome
import chat.mural.core.MinuteStorePurchase
import chat.mural.core.MinuteStorePurchaseState
import chat.mural.core.PlayOrderBinding
import chat.mural.network.AccountSessionStore
import chat.mural.network.Endpoints
import chat.mural.network.ManagedAccountClient
import chat.mural.network.PlayMinuteStore
import chat.mural.ui.MinutePurchaseOffer
import chat.mural.ui.MinutePurchaseOutcome
import chat.mural.ui.MinutePurchaseState
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Minute packs bought through Play: the managed API lists the packs, Play sells them, and each
 * completed purchase goes back to the managed API, which checks it and credits the account.
 */
class MinutePurchaseViewModel(application: Application) : AndroidViewModel(application) {
    private val sessions = AccountSessionStore(application)
    private val api = MinutePurchaseClient()
    private val managed = ManagedAccountClient(Endpoints.managedOrigin)
    /**
     * Maps each account id to that account's latest order id. launch writes it and binding reads
     * it.
     */
    private val orders = application.getSharedPreferences("mural-minute-orders", Context.MODE_PRIVATE)
    // Play is reached only once the store is used, never while the build keeps it off.
    private val storeHolder = lazy {
        // The event collector starts together with the store, in viewModelScope, so it ends when
        // the view model is cleared.
        PlayMinuteStore(application).also { store ->
            viewModelScope.launch { store.events.collect { guarded { reported(it.outcome, it.purchases) } } }
        }
    }
    private val store by storeHolder
    /**
     * refresh, launch results and store events can all reach settle. The lock makes each run's
     * completed check and verify calls finish before the next run reads completed.
     */
    private val settling = Mutex()
    private val current = MutableStateFlow(MinutePurchaseState())
    val state: StateFlow<MinutePurchaseState> = current.asStateFlow()
    /**
     * Set by failed from the outcome's message and cleared when a refresh starts.
     */
    var error: String? by mutableStateOf(null)
        private set
    /**
     * Compose state, so screens that read enabled recompose when the account signs in or out.
     */
    private var signedIn by mutableStateOf(false)
    /**
     * Held weakly so the view model doesn't keep a destroyed activity alive. When it's gone,
     * launch reports UNAVAILABLE.
     */
    private var activity: WeakReference<Activity>? = null

    /** The app shows the store only where the build allows purchases and an account is signed in. */
    val enabled: Boolean
        get() = BuildConfig.MINUTE_PURCHASES_ENABLED && signedIn

    /** Play's purchase flow runs over an activity: MainActivity attaches itself. */
    fun attach(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    /** MainActivity passes each account state on, as it does to MuralViewModel. */
    fun accountChanged(state: AccountState) {
        signedIn = state.signedIn
    }

    /** Lists the packs Play sells at the managed API's prices, and settles open purchases. */
    fun refresh() {
        viewModelScope.launch {
            // Without a stored session, the refresh leaves the state as it is.
            val session = sessions.read() ?: return@launch
            error = null
            current.update { it.copy(loading = true, outcome = null) }
            guarded {
                store.connect()
                // A null billing region leaves the region parameter out of the request.
                val products = api.products(session, store.billingRegion())
                val offers = store.offers(products.map { it.providerProduct })
                // Only packs with a matching Play offer are listed, in the API's order. Example:
                // the API lists A, B and C, Play has offers for A and B, and B's offer doesn't
                // match; then only A is listed and the outcome is PRICE_CHANGED.
                val listed = products.mapNotNull { product -> offers.firstOrNull { it.matches(product) }?.let { MinutePurchaseOffer(it, product) } }
                val balance = managed.minutes(session)
                current.update {
                    it.copy(
                        loading = false,
                        offers = listed,
                        outcome = when {
                            // An empty product list takes precedence over a price mismatch.
                            products.isEmpty() -> MinutePurchaseOutcome.REGION_UNAVAILABLE
                            products.any { product -> offers.any { it.productID == product.providerProduct && !it.matches(product) } } -> MinutePurchaseOutcome.PRICE_CHANGED
                            else -> null
                        },
                        balance = balance,
                    )
                }
                // Settling on every refresh gets any purchase Play still holds credited.
                settle(session, store.purchases())
            }
        }
    }

    /** Opens Play's flow for a listed pack, bound to a new order of the signed-in account. */
    fun launch(productID: String) {
        viewModelScope.launch {
            val session = sessions.read() ?: return@launch
            // Only a listed offer can be bought; an unknown product ID does nothing.
            val offer = current.value.offers.firstOrNull { it.offer.productID == productID }?.offer ?: return@launch
            val host = activity?.get() ?: return@launch failed(MinutePurchaseOutcome.UNAVAILABLE)
            // Every launch replaces the account's order id with a new UUID. apply updates the
            // preferences in memory at once, so binding(session) below finds it.
            orders.edit().putString(session.accountID, UUID.randomUUID().toString()).apply()
            // Only the result of opening the flow goes through here. Completed purchases arrive
            // later on store.events.
            guarded { reported(store.launch(host, offer, binding(session)!!), emptyList()) }
        }
    }

    override fun onCleared() {
        // Checking isInitialized avoids creating the Play connection just to close it.
        if (storeHolder.isInitialized()) store.close()
    }

    private suspend fun reported(outcome: MinuteStoreOutcome, purchases: List<MinuteStorePurchase>) {
        when (outcome) {
            // Without a stored session, nothing is settled.
            MinuteStoreOutcome.PURCHASES_UPDATED -> sessions.read()?.let { settle(it, purchases) }
            // An unconsumed purchase of the pack is still waiting to be credited.
            MinuteStoreOutcome.ALREADY_OWNED -> sessions.read()?.let { settle(it, store.purchases()) }
            MinuteStoreOutcome.OPENED -> current.update { it.copy(outcome = MinutePurchaseOutcome.OPENED) }
            MinuteStoreOutcome.CANCELED -> current.update { it.copy(outcome = MinutePurchaseOutcome.CANCELED) }
            // Both outcomes show the same UNAVAILABLE message.
            MinuteStoreOutcome.UNAVAILABLE, MinuteStoreOutcome.FAILED -> failed(MinutePurchaseOutcome.UNAVAILABLE)
        }
    }

    /**
     * Pending purchases wait; each purchased one not yet credited goes to the managed API with its
     * order's binding, and the account's balance is read again once one is credited.
     */
    private suspend fun settle(session: AccountSession, purchases: List<MinuteStorePurchase>) = settling.withLock {
        val pending = purchases.filter { it.state == MinuteStorePurchaseState.PENDING }
        // A token already in completed is skipped, so a repeated event or refresh doesn't send it
        // again. completed is kept only in this view model's state.
        val bought = purchases.filter { it.state == MinuteStorePurchaseState.PURCHASED && current.value.completed.none { done -> done.token == it.token } }
        // PENDING is shown only when something is pending; otherwise the earlier outcome stays.
        current.update { it.copy(pending = pending, outcome = if (pending.isEmpty()) it.outcome else MinutePurchaseOutcome.PENDING) }
        // With no stored order, nothing is verified, though pending purchases are already shown.
        val binding = binding(session) ?: return@withLock
        var credited = false
        for (purchase in bought) {
            current.update { it.copy(outcome = MinutePurchaseOutcome.CHECKING) }
            try {
                api.verify(session, purchase.token, binding)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A failed verify doesn't stop the loop. A 401 asks the user to sign in again; any
                // other failure shows VERIFICATION_FAILED.
                failed(if ((exception as? AccountFailure.Http)?.status == 401) MinutePurchaseOutcome.SIGN_IN_AGAIN else MinutePurchaseOutcome.VERIFICATION_FAILED)
                continue
            }
            current.update { it.copy(completed = it.completed + purchase, outcome = MinutePurchaseOutcome.ADDED) }
            credited = true
        }
        // The balance is read once, after all credits, and only if at least one purchase was
        // credited.
        if (credited) {
            val balance = managed.minutes(session)
            current.update { it.copy(balance = balance) }
        }
    }

    /** The account's last order: Play keeps the hashed account id and the hashed order id with the purchase. */
    private fun binding(session: AccountSession): PlayOrderBinding? =
        orders.getString(session.accountID, null)?.let { PlayOrderBinding(it, sha256(session.accountID), sha256(it)) }

    /**
     * Runs a step and turns any failure except cancellation into an outcome: SIGN_IN_AGAIN for a
     * 401 and UNAVAILABLE otherwise.
     */
    private suspend fun guarded(block: suspend () -> Unit) {
        try {
            block()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failed(if ((exception as? AccountFailure.Http)?.status == 401) MinutePurchaseOutcome.SIGN_IN_AGAIN else MinutePurchaseOutcome.UNAVAILABLE)
        }
    }

    private fun failed(outcome: MinutePurchaseOutcome) {
        // Sets loading to false, so a failure also stops the loading state.
        current.update { it.copy(loading = false, outcome = outcome) }
        error = getApplication<Application>().getString(outcome.message)
    }
}

/**
 * Lowercase hex of the SHA-256 digest of the string's UTF-8 bytes, always 64 characters.
 */
private fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

/** The managed API's purchase routes: the packs listed for a Play region, and Play purchase verification. */
private class MinutePurchaseClient {
    /**
     * With redirects off, a 3xx response comes back as it is and, not being 200, becomes
     * AccountFailure.Http. The 15-second limit covers the whole call, and running out of time
     * throws an IOException.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Extra fields in API responses don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun products(session: AccountSession, region: String?): List<MinuteProduct> {
        // trimEnd keeps an origin that ends in '/' from producing a double slash.
        val url = "${Endpoints.managedOrigin.trimEnd('/')}/v1/minutes/products".toHttpUrl().newBuilder()
            .addQueryParameter("provider", "play")
            .apply { region?.let { addQueryParameter("region", it) } }
            .build()
        // A response without "products" throws InvalidResponse.
        return json.decodeFromJsonElement(send(session, Request.Builder().url(url))["products"] ?: throw AccountFailure.InvalidResponse)
    }

    /** Throws AccountFailure.Http unless the managed API accepted the purchase (or had already credited it). */
    suspend fun verify(session: AccountSession, token: String, binding: PlayOrderBinding) {
        // Sends the purchase token with the order binding's three values.
        val body = buildJsonObject {
            put("purchaseToken", token)
            put("orderID", binding.orderID)
            put("obfuscatedAccountID", binding.obfuscatedAccountID)
            put("obfuscatedProfileID", binding.obfuscatedProfileID)
        }
        send(session, Request.Builder()
            .url("${Endpoints.managedOrigin.trimEnd('/')}/v1/minutes/purchases/play")
            .post(body.toString().toRequestBody("application/json".toMediaType())))
    }

    /**
     * Runs the blocking execute on Dispatchers.IO and adds the session's bearer token to every
     * request.
     */
    private suspend fun send(session: AccountSession, request: Request.Builder): JsonObject = withContext(Dispatchers.IO) {
        val call = http.newCall(request.header("Authorization", "Bearer ${session.accessToken}").build())
        val response = try {
            call.execute()
        } catch (exception: IOException) {
            // Any network failure, a timeout included, becomes AccountFailure.Unavailable.
            throw AccountFailure.Unavailable
        }
        response.use {
            // A body that is missing or isn't a JSON object parses to null. A 500 with an HTML
            // body therefore becomes Http(500, "").
            val body = runCatching { json.parseToJsonElement(it.body!!.string()).jsonObject }.getOrNull()
            if (it.code != 200) throw AccountFailure.Http(it.code, body?.get("error")?.jsonPrimitive?.contentOrNull.orEmpty())
            // A 200 without a JSON object body throws InvalidResponse.
            body ?: throw AccountFailure.InvalidResponse
        }
    }
}
