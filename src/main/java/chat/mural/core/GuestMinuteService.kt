/*
 * Declares the suspend operations for guest minute access: starting a guest grant from an
 * installation token, reading a session's balance, and linking guest access to a member.
 */
package chat.mural.core

interface GuestMinuteService {
    suspend fun start(installationToken: String): GuestGrant

    @Throws(AccountFailure.InvalidResponse::class)
    suspend fun balance(session: AccountSession): MinuteBalance
    suspend fun link(member: AccountSession, guestAccessToken: String): GuestLinkResult
    /**
     * Unless an implementation overrides it, this always throws AccountFailure.Unavailable.
     */
    suspend fun deferLink(
        member: AccountSession,
        guestAccessToken: String,
        guestAccountID: String,
    ): GuestLinkResult = throw AccountFailure.Unavailable
}
