package chat.mural.core

import kotlinx.serialization.Serializable

/** Purchased balance: [availableNanoUSD] is a decimal string of nano-dollars. */
@Serializable
data class PaidConversationBalance(
    val available: Boolean,
    val availableNanoUSD: String,
    val estimatedMilliseconds: Long,
)

/** How the managed API wants the balance shown; [availabilityReason] is "ready" when a talk can start. */
@Serializable
data class MuralMinutesPresentation(
    val freeAvailableMilliseconds: Long,
    val hasPurchasedRemainder: Boolean,
    val paidSupported: Boolean,
    val paidEstimatedMilliseconds: Long? = null,
    val availabilityReason: String,
)
