/*
 * Wraps a hosted lease as a bound reference to its suspending requestClose, callable as a
 * one-argument function that takes the continuation to resume when closing finishes.
 */
package chat.mural

import chat.mural.network.HostedAPIClient

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HostedLeaseCloser(
    lease: HostedAPIClient.HostedLease,
) : FunctionReferenceImpl(1, lease, HostedAPIClient.HostedLease::class.java, "requestClose", "requestClose(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    Function1<Continuation<Unit>, Any?> {
    // Runs the suspending call with the given continuation; may return COROUTINE_SUSPENDED.
    override fun invoke(continuation: Continuation<Unit>): Any? =
        (leaseOf(receiver)::requestClose).startCoroutineUninterceptedOrReturn(continuation)

    /**
     * The receiver held by the reference base is always the lease given to the constructor, so
     * this cast holds for every instance.
     */
    private fun leaseOf(receiver: Any): HostedAPIClient.HostedLease = receiver as HostedAPIClient.HostedLease
}
