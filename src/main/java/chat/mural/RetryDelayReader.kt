/*
 * Binds a retry helper's automaticDelay, so calling this object with an error returns that
 * helper's delay for it, or null when it gives none.
 */
package chat.mural

import chat.mural.core.HostedHelperRetry

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RetryDelayReader(
    helper: HostedHelperRetry,
) : FunctionReferenceImpl(1, helper, HostedHelperRetry::class.java, "automaticDelay", "automaticDelay(Ljava/lang/Throwable;)Ljava/lang/Long;", 0) {
    operator fun invoke(error: Throwable): Long? = helperOf(receiver).automaticDelay(error)

    private fun helperOf(receiver: Any): HostedHelperRetry = receiver as HostedHelperRetry
}
