// Stands in for the managed API's minute purchases: the packs it sells through Play, and the check
// of a Play purchase that credits the account's minutes once per purchase token. Play's side of a
// purchase is the billing stand-in's (BillingStandIn), asked as the real API asks Play.
package chat.mural.stubs

import chat.mural.core.PlayOrderBinding
import chat.mural.core.validPurchaseToken
import chat.mural.stubs.ManagedServer.Reject
import chat.mural.stubs.ManagedServer.Reply
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.Currency
import java.util.Locale
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object PurchaseRoutes {
    /** A minute pack: its Play product, its price in the currency's minor units, and the minutes it adds. */
    class Pack(val providerProduct: String, val currency: String, val unitAmount: Long, val minutes: Int)

    val packs = listOf(
        Pack("minutes_60", "usd", 499, 60),
        Pack("minutes_300", "usd", 1999, 300),
    )

    /** Purchase tokens already credited, each with the account it went to. */
    private val credited = HashMap<String, String>()

    fun install(server: ManagedServer) {
        // Play's console sells the same packs at the same prices.
        packs.forEach {
            val currency = Currency.getInstance(it.currency.uppercase())
            BillingStandIn.list(it.providerProduct, BigDecimal.valueOf(it.unitAmount, currency.defaultFractionDigits).movePointRight(6).longValueExact(), currency.currencyCode)
        }

        server.route("GET", "/v1/minutes/products") { call ->
            synchronized(server) { member(server, call) }
            if (call.query["provider"] != "play") throw Reject(400, "invalid_provider")
            // Packs are sold where Play charges in their currency; elsewhere the list is empty.
            val currency = call.query["region"]?.let { region -> runCatching { Currency.getInstance(Locale("", region)).currencyCode }.getOrNull() }
            Reply(200, buildJsonObject {
                put("products", buildJsonArray {
                    packs.filter { it.currency.uppercase() == currency }.forEach {
                        add(buildJsonObject {
                            put("providerProduct", it.providerProduct)
                            put("currency", it.currency)
                            put("unitAmount", it.unitAmount)
                            put("minutes", it.minutes)
                        })
                    }
                })
            })
        }

        server.route("POST", "/v1/minutes/purchases/play") { call ->
            synchronized(server) {
                val account = member(server, call)
                val token = call.string("purchaseToken").takeIf(::validPurchaseToken) ?: throw Reject(400, "invalid_purchase_token")
                val binding = runCatching {
                    PlayOrderBinding(call.string("orderID"), call.string("obfuscatedAccountID"), call.string("obfuscatedProfileID"))
                }.getOrNull() ?: throw Reject(400, "invalid_order_binding")
                // The order is this account's: its ids are the hashes of the account and of the order.
                if (binding.obfuscatedAccountID != sha256(account.id) || binding.obfuscatedProfileID != sha256(binding.orderID)) {
                    throw Reject(403, "order_binding_mismatch")
                }
                credited[token]?.let { owner ->
                    if (owner != account.id) throw Reject(409, "purchase_token_used")
                    return@route Reply(200, buildJsonObject { put("creditedMilliseconds", 0) })
                }
                val purchase = BillingStandIn.purchase(token) ?: throw Reject(404, "unknown_purchase_token")
                val ids = purchase.accountIdentifiers
                if (ids?.obfuscatedAccountId != binding.obfuscatedAccountID || ids.obfuscatedProfileId != binding.obfuscatedProfileID) {
                    throw Reject(403, "order_binding_mismatch")
                }
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) throw Reject(409, "purchase_pending")
                val pack = packs.firstOrNull { it.providerProduct == purchase.products.singleOrNull() } ?: throw Reject(409, "unknown_product")
                val milliseconds = pack.minutes * 60_000L * purchase.quantity
                // The packs are priced in US cents; a cent is ten million nano-dollars.
                server.credit(account.id, milliseconds, pack.unitAmount * 10_000_000L * purchase.quantity)
                credited[token] = account.id
                // Credited, the purchase is consumed at Play, so it can be bought again.
                BillingStandIn.consume(token)
                Reply(200, buildJsonObject { put("creditedMilliseconds", milliseconds) })
            }
        }
    }

    private fun member(server: ManagedServer, call: ManagedServer.Call) =
        server.account(call).takeIf { !it.guest } ?: throw Reject(403, "member_required")

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
