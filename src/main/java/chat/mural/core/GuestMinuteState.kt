/*
 * Immutable snapshot of guest minute progress; the defaults give an idle state with no account and
 * zero time.
 */
package chat.mural.core

data class GuestMinuteState(
    val status: GuestMinuteStatus = GuestMinuteStatus.IDLE,
    val accountID: String? = null,
    val remainingMilliseconds: Long = 0,
)
