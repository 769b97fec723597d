/*
 * Holds account and sign-in options as one immutable snapshot with defaults.
 */
package chat.mural.core

data class AccountState(
    val busy: Boolean = false,
    val googleAvailable: Boolean = false,
    val providersLoaded: Boolean = false,
    val demoAvailable: Boolean = false,
    val emailAvailable: Boolean = false,
    val emailSignIn: Boolean = false,
    val emailAccount: Boolean = false,
    val demoAccount: Boolean = false,
    val accountID: String? = null,
    val email: String? = null,
    val minutes: MinuteBalance? = null,
    val notice: AccountNotice? = null,
) {
    /**
     * Computed on each read from accountID alone, so the email and demo flags do not affect it.
     */
    val signedIn: Boolean
        get() = accountID != null
}
