/*
 * Combines hosted account facts into one readiness check: ready needs enabled, an account, an
 * eligible balance and no check in progress.
 */
package chat.mural.core

data class HostedReadiness(
    val accountID: String? = null,
    val availableMilliseconds: Long = 0,
    val enabled: Boolean = false,
    val checking: Boolean = false,
    val verified: Boolean = false,
) {
    /**
     * verified plays no part in this result.
     */
    val ready: Boolean
        get() = enabled &&
            accountID != null &&
            MinuteBalanceTime.isEligible(availableMilliseconds) &&
            !checking
}
