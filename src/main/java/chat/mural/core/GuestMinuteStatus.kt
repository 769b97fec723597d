/*
 * Lists the stages a guest minute flow can report, from idle through checking and linking.
 */
package chat.mural.core

enum class GuestMinuteStatus {
    IDLE,
    CHECKING,
    READY,
    UNAVAILABLE,
    SIGN_IN_REQUIRED,
    RETRY,
    LINKING,
    DEFERRED,
    MEMBER_TRIAL_USED,
}
