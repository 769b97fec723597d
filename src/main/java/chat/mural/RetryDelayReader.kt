package chat.mural

import chat.mural.core.HostedHelperRetry

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to helper.automaticDelay; a null result is returned unchanged.
 */
internal class RetryDelayReader(
    helper: HostedHelperRetry,
) : FunctionReferenceImpl(1, helper, HostedHelperRetry::class.java, "automaticDelay", "automaticDelay(Ljava/lang/Throwable;)Ljava/lang/Long;", 0) {
    operator fun invoke(p1: Throwable): Long? = being(receiver).automaticDelay(p1)

    /**
     * receiver holds the helper given to the constructor, so the cast holds.
     */
    @Suppress("UNCHECKED_CAST")
    private fun being(receiver: Any): HostedHelperRetry = receiver as HostedHelperRetry
}
