/*
 * Sorts hosted helper HTTP failures that confirm a session was not admitted, and decides whether a
 * retry may be offered and whether it may run on its own after a server-given delay. Both retry
 * decisions first require isConfirmedNotAdmitted, which matches only certain 409 and 429 codes.
 */
package chat.mural.core

import chat.mural.network.HostedFailure

object HostedHelperRetry {
    /**
     * The cast cannot fail once the check passes; a null retryable flag still counts as retryable.
     */
    fun canRetryAtBoundary(error: Throwable): Boolean =
        isConfirmedNotAdmitted(error) && (error as HostedFailure.Http).retryable != false

    fun automaticDelay(error: Throwable): Long? {
        if (!isConfirmedNotAdmitted(error)) return null
        val failure = error as HostedFailure.Http
        val retryAfter = failure.retryAfterMilliseconds ?: return null
        // Only an explicitly retryable 429 helper_session_limit with a delay of 1 to 60 seconds
        // qualifies; e.g. 30000 is returned as is, while 500 or 90000 give null.
        return retryAfter.takeIf {
            failure.status == 429 &&
                failure.code == "helper_session_limit" &&
                failure.retryable == true &&
                it in 1_000L..60_000L
        }
    }

    fun isConfirmedNotAdmitted(error: Throwable): Boolean {
        if (error !is HostedFailure.Http) return false
        return when (error.status) {
            409 -> error.code in setOf(
                "helper_session_window_closed",
                "helper_session_funding_unavailable",
            )
            429 -> error.code in setOf(
                "helper_session_limit",
                "helper_concurrency_limit",
                "helper_budget_exhausted",
            )
            else -> false
        }
    }
}
