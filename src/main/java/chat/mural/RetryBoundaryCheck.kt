/*
 * Binds a retry helper's canRetryAtBoundary, so calling this object with a thrown error returns
 * whether that helper allows a retry at the boundary.
 */
package chat.mural

import chat.mural.core.HostedHelperRetry

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RetryBoundaryCheck(
    helper: HostedHelperRetry,
) : FunctionReferenceImpl(1, helper, HostedHelperRetry::class.java, "canRetryAtBoundary", "canRetryAtBoundary(Ljava/lang/Throwable;)Z", 0) {
    operator fun invoke(error: Throwable): Boolean = helperOf(receiver).canRetryAtBoundary(error)

    private fun helperOf(receiver: Any): HostedHelperRetry = receiver as HostedHelperRetry
}
