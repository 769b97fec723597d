/*
 * Validates a millisecond balance on construction, then derives readiness time and start
 * permission, preferring free time over paid and the presentation's verdict over raw amounts.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
data class MinuteBalance(
    val unit: String,
    val billingBasis: String,
    val balanceMilliseconds: Long,
    val reservedMilliseconds: Long,
    val availableMilliseconds: Long,
    val paid: PaidConversationBalance? = null,
    val presentation: MuralMinutesPresentation? = null,
) {
    init {
        require(unit == "milliseconds" && billingBasis == "connected-conversation-time")
        // Balance must stay below 2^53.
        require(balanceMilliseconds in 0L until 9_007_199_254_740_992L)
        require(reservedMilliseconds in 0L..balanceMilliseconds)
        // Available is the unreserved part: balance 5000 with reserved 2000 requires available
        // 3000.
        require(availableMilliseconds == balanceMilliseconds - reservedMilliseconds)
        presentation?.let {
            require(it.freeAvailableMilliseconds == availableMilliseconds)
            // The purchased-remainder flag must be true exactly when paid nanoUSD is positive.
            require(it.hasPurchasedRemainder == (paid?.availableNanoUSD?.toBigInteger()?.signum() == 1))
            // Paid support requires a paid balance with a matching estimate; otherwise paid must
            // be absent.
            require(if (it.paidSupported) paid != null && it.paidEstimatedMilliseconds == paid.estimatedMilliseconds else paid == null)
        }
    }

    val readinessMilliseconds: Long
        get() = when {
            availableMilliseconds > 0 -> availableMilliseconds
            // Free time of 0 falls through to the paid estimate.
            paid?.available == true -> paid.estimatedMilliseconds
            else -> 0L
        }

    val canStartConversation: Boolean
        get() = presentation?.let { it.availabilityReason == "ready" }
            ?: (availableMilliseconds > 0 || paid?.available == true)
}
