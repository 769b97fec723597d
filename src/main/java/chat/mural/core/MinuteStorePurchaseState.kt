/*
 * Whether a store purchase is still pending or completed.
 */
package chat.mural.core

enum class MinuteStorePurchaseState { PENDING, PURCHASED }
