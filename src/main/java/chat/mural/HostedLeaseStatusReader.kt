/*
 * Wraps a hosted lease as a bound reference to its suspending status call, callable as a
 * one-argument function whose continuation receives the HostedSessionStatus.
 */
package chat.mural

import chat.mural.network.HostedAPIClient
import chat.mural.network.HostedSessionStatus

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HostedLeaseStatusReader(
    lease: HostedAPIClient.HostedLease,
) : FunctionReferenceImpl(1, lease, HostedAPIClient.HostedLease::class.java, "status", "status(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0),
    Function1<Continuation<HostedSessionStatus>, Any?> {
    // Runs the suspending call with the given continuation; may return COROUTINE_SUSPENDED.
    override fun invoke(continuation: Continuation<HostedSessionStatus>): Any? =
        (leaseOf(receiver)::status).startCoroutineUninterceptedOrReturn(continuation)

    /**
     * The stored receiver is always the lease passed to the constructor, so this cast holds for
     * every instance built here.
     */
    private fun leaseOf(receiver: Any): HostedAPIClient.HostedLease = receiver as HostedAPIClient.HostedLease
}
