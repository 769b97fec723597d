/*
 * Represents a guest-access outcome as one of the cases nested here: a usable session with
 * remaining time and a resumed flag, sign-in required, or temporarily unavailable.
 */
package chat.mural.core

public sealed interface GuestGrant {
    public data class Available(
        val session: AccountSession,
        public val remainingMilliseconds: Long,
        public val resumed: Boolean,
    ) : GuestGrant {
        /**
         * Construction throws IllegalArgumentException outside the range: -1 fails, 0 passes, and
         * 2^53 itself fails because the range excludes its end.
         */
        init {
            // Upper bound is 2^53.
            require(remainingMilliseconds in 0L until 9_007_199_254_740_992L)
        }
    }

    public data object SignInRequired : GuestGrant

    public data object TemporarilyUnavailable : GuestGrant
}
