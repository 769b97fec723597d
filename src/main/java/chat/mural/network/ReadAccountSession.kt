/*
 * Suspending function value returning the store's AccountSession, possibly null.
 */
package chat.mural.network

import chat.mural.core.AccountSession

internal class ReadAccountSession(private val store: AccountSessionStore) : suspend () -> AccountSession? {
    override suspend operator fun invoke(): AccountSession? = store.read()
}
