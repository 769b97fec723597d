/*
 * Suspending account API where challenge and exchange turn an ID token into an AccountExchange,
 * demo and email sign in with credentials, and the remaining calls act on an existing
 * AccountSession. The demo, email and addEmailPassword methods have default bodies that throw
 * AccountFailure.Unavailable, so an implementation only overrides those it supports.
 */
package chat.mural.core

interface AccountService {
    suspend fun providers(): AccountProviders
    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun challenge(): AccountChallenge
    /**
     * Takes the AccountChallenge returned by challenge(), so that call must come first.
     */
    @Throws(AccountFailure.Google::class, AccountFailure.InvalidResponse::class)
    suspend fun exchange(
        challenge: AccountChallenge,
        idToken: String,
        expectedAccountID: String? = null
    ): AccountExchange
    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun demo(
        username: String,
        password: String,
        expectedAccountID: String? = null
    ): AccountExchange = throw AccountFailure.Unavailable
    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun email(
        address: String,
        password: String,
        expectedAccountID: String? = null
    ): AccountExchange = throw AccountFailure.Unavailable
    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun addEmailPassword(session: AccountSession, password: String): Unit = throw AccountFailure.Unavailable
    suspend fun profile(session: AccountSession): AccountProfile
    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun minutes(session: AccountSession): MinuteBalance
    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun signOut(session: AccountSession)
    suspend fun delete(session: AccountSession)
}
