/*
 * Holds the managed account as a StateFlow of AccountState and drives every change to it. A
 * refresh loads the sign-in providers, then reads the stored session and either shows its profile
 * and minutes, clears it when it has expired, or resets to signed out. Sign-in, sign-out, adding a
 * password and deletion go through mutate, which hands them to AccountMutationCoordinator, and a
 * sign-in first waits for the startup refresh. Errors on both paths reach fail, which turns API
 * error codes into notices. Each path's finally leaves busy on while the other path is still
 * running.
 */
package chat.mural

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import chat.mural.core.AccountExchange
import chat.mural.core.AccountFailure
import chat.mural.core.AccountMutationCoordinator
import chat.mural.core.AccountNotice
import chat.mural.core.AccountProfile
import chat.mural.core.AccountSession
import chat.mural.core.AccountState
import chat.mural.core.EmailPasswordResetChallenge
import chat.mural.core.MinuteBalance
import chat.mural.core.awaitLocalSignInStartup
import chat.mural.network.AccountSessionStore
import chat.mural.network.ManagedAccountClient
import chat.mural.network.ManagedAccountConfiguration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The managed account: sign-in, the signed-in profile and minutes, sign-out and deletion. */
class AccountViewModel(application: Application) : AndroidViewModel(application) {
    val configuration: ManagedAccountConfiguration? = ManagedAccountConfiguration.current()
    /**
     * With no configuration there is no client: refresh and every mutation then do nothing,
     * requestPasswordReset returns null and confirmPasswordReset throws.
     */
    private val client = configuration?.let { ManagedAccountClient(it.origin) }
    private val sessions = AccountSessionStore(application)
    private val mutations = AccountMutationCoordinator(viewModelScope)
    private val mutableState = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutableState.asStateFlow()
    /** True while a sign-in, sign-out or deletion runs. */
    val transitionBusy: StateFlow<Boolean> = mutations.busy
    /**
     * Declared before startup because startup's initializer calls refreshStarted, and properties
     * initialize in order. It holds the running refresh, so a second refresh joins it, and
     * mutate's finally can keep busy on while it runs.
     */
    private var refreshing: Job? = null
    /** The first refresh, which restores the stored session; a sign-in waits for it. */
    private val startup: Job? = refreshStarted()

    /** Loads the providers and, for a stored session, the profile and minutes. */
    fun refresh() {
        // A call while a refresh is still active starts nothing new.
        refreshStarted()
    }

    /** Shows [minutes], a balance just read from the managed API for [accountID], while that account is signed in. */
    fun showMinutes(accountID: String, minutes: MinuteBalance) {
        // The account check drops a balance that arrives after a sign-out or a switch to another
        // account: a balance read for "a1" while the state holds "a2" changes nothing.
        mutableState.update { if (it.accountID == accountID) it.copy(minutes = minutes) else it }
    }

    /**
     * Returns the active refresh if there is one, else launches a refresh and stores it in
     * refreshing. Returns null only when there is no client.
     */
    private fun refreshStarted(): Job? {
        val client = client ?: return null
        if (refreshing?.isActive == true) return refreshing
        return viewModelScope.launch {
            mutableState.update { it.copy(busy = true) }
            try {
                val providers = client.providers()
                mutableState.update {
                    it.copy(providersLoaded = true, googleAvailable = providers.googleAndroid, demoAvailable = providers.demo, emailAvailable = providers.email)
                }
                val session = sessions.read()
                when {
                    // signedOut is passed the current notice, so a message from an earlier failure
                    // stays visible.
                    session == null -> mutableState.update { it.signedOut(it.notice) }
                    // A session that is no longer valid by the local clock is dropped without
                    // calling the server.
                    !session.isValid(System.currentTimeMillis()) -> expired()
                    else -> show(client, session, client.profile(session))
                }
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled refresh stays cancelled and isn't shown as a
                // failure.
                throw error
            } catch (failure: Exception) {
                // A failure from the providers, profile or minutes call goes to fail, which may
                // also drop the stored session.
                fail(failure)
            } finally {
                // Keeps busy on while a mutation is still running.
                mutableState.update { it.copy(busy = mutations.busy.value) }
            }
        }.also { refreshing = it }
    }

    /**
     * idToken gets the configuration and the challenge's nonce and must return the Google ID token
     * that the exchange sends. Nothing happens without a configuration.
     */
    fun signInWithGoogle(idToken: suspend (ManagedAccountConfiguration, String) -> String) {
        val configuration = configuration ?: return
        mutate(signIn = true) { client ->
            val challenge = client.challenge()
            // A dismissed Google sheet throws CancellationException, which ends this quietly.
            signedIn(client, client.exchange(challenge, idToken(configuration, challenge.nonce)))
        }
    }

    /**
     * Signs in with an email address and password; the API registers an address it doesn't know.
     * A name without '@' is the demo account's user name where the API offers the demo.
     */
    fun signInWithEmail(address: String, password: String) {
        // demoAvailable is read when the mutation runs, after the startup refresh has loaded the
        // providers. With the demo offered, "alice" goes to client.demo, while any name containing
        // '@' goes to client.email.
        mutate(signIn = true) { client ->
            signedIn(
                client,
                if (state.value.demoAvailable && '@' !in address) client.demo(address, password)
                else client.email(address, password),
            )
        }
    }

    /** Lets the signed-in account also sign in with its email address and this password. */
    fun addEmailPassword(password: String) {
        // Does nothing without a stored session. The profile is fetched again afterwards, so
        // emailSignIn and emailAccount show the new sign-in method.
        mutate(signIn = false) { client ->
            val session = sessions.read() ?: return@mutate
            client.addEmailPassword(session, password)
            show(client, session, client.profile(session))
        }
    }

    /**
     * Not run through mutate, so anything the client throws reaches the caller instead of becoming
     * a notice.
     */
    suspend fun requestPasswordReset(address: String, locale: String): EmailPasswordResetChallenge? =
        client?.requestPasswordReset(address, locale)

    /**
     * Throws AccountFailure.Unavailable without a client, so the caller always learns that the
     * reset didn't happen.
     */
    suspend fun confirmPasswordReset(challenge: EmailPasswordResetChallenge, code: String, newPassword: String) {
        (client ?: throw AccountFailure.Unavailable).confirmPasswordReset(challenge, code, newPassword)
    }

    /** Ends the session on the server, then here; a server that can't be told still signs out here. */
    fun signOut() {
        mutate(signIn = false) { client ->
            val session = sessions.read()
            // The notice is null when the server call succeeds or no session is stored. Any
            // failure other than cancellation becomes SIGNED_OUT_LOCALLY.
            val notice = try {
                session?.let { client.signOut(it) }
                null
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                AccountNotice.SIGNED_OUT_LOCALLY
            }
            // The local session is cleared whether or not the server call succeeded.
            sessions.clear()
            mutableState.update { it.signedOut(notice) }
        }
    }

    /**
     * The local session is cleared only after client.delete returns. If it throws, fail shows a
     * notice and the session stays, unless the error code is invalid_token or session_expired.
     */
    fun deleteAccount() {
        mutate(signIn = false) { client ->
            val session = sessions.read() ?: return@mutate
            client.delete(session)
            sessions.clear()
            mutableState.update { it.signedOut(AccountNotice.DELETED) }
        }
    }

    /** Runs one account mutation at a time; a sign-in first waits for the stored session's restore. */
    private fun mutate(signIn: Boolean, mutation: suspend (ManagedAccountClient) -> Unit) {
        // Nothing is submitted without a client.
        val client = client ?: return
        mutations.submit(
            prepare = {
                !signIn || awaitLocalSignInStartup(startup) {
                    mutableState.update { it.copy(notice = AccountNotice.SECURE_STORAGE) }
                }
            },
            mutate = {
                mutableState.update { it.copy(busy = true, notice = null) }
                try {
                    // Each mutation sets busy and clears the previous notice before it runs.
                    mutation(client)
                } catch (error: CancellationException) {
                    throw error
                } catch (failure: Exception) {
                    // A failed mutation becomes a notice here, or drops the session when fail
                    // finds a rejected token.
                    fail(failure)
                } finally {
                    // Mirrors the refresh's finally, so busy stays on while a refresh is still
                    // active.
                    mutableState.update { it.copy(busy = refreshing?.isActive == true) }
                }
            },
        )
    }

    private suspend fun signedIn(client: ManagedAccountClient, exchange: AccountExchange) {
        // The session is saved before show runs, so even if the minutes call then fails, the next
        // refresh restores the account.
        sessions.save(exchange.session)
        show(client, exchange.session, exchange.profile)
    }

    /** Shows the signed-in account, then its minutes. */
    private suspend fun show(client: ManagedAccountClient, session: AccountSession, profile: AccountProfile) {
        // The profile fields are set before the minutes are requested, so the account appears even
        // when that call fails. emailAccount and demoAccount come from the provider names listed
        // in the profile.
        mutableState.update {
            it.copy(
                accountID = profile.accountID,
                email = profile.email,
                emailSignIn = profile.emailSignIn,
                emailAccount = "email" in profile.providers,
                demoAccount = "demo" in profile.providers,
            )
        }
        val minutes = client.minutes(session)
        mutableState.update { it.copy(minutes = minutes) }
    }

    /**
     * Drops the stored session and every account field, and asks the user to sign in again.
     */
    private suspend fun expired() {
        sessions.clear()
        mutableState.update { it.signedOut(AccountNotice.SIGN_IN_AGAIN) }
    }

    private suspend fun fail(failure: Exception) {
        // The code is null for anything but AccountFailure.Http.
        val code = (failure as? AccountFailure.Http)?.code
        // The API no longer takes the stored session: it is dropped and the user signs in again.
        if (code == "invalid_token" || code == "session_expired") return expired()
        // Known HTTP codes map to their own notices, for example "rate_limit" to RATE_LIMIT.
        // Unknown codes and other exceptions all become UNAVAILABLE.
        val notice = when (failure) {
            AccountFailure.Google -> AccountNotice.GOOGLE
            AccountFailure.InvalidResponse -> AccountNotice.INVALID_RESPONSE
            is AccountFailure.Http -> when (code) {
                "invalid_credentials" -> AccountNotice.EMAIL_CREDENTIALS
                "invalid_demo_credentials" -> AccountNotice.DEMO_CREDENTIALS
                "invalid_email" -> AccountNotice.EMAIL_ADDRESS
                "invalid_password" -> AccountNotice.EMAIL_PASSWORD
                "email_exists" -> AccountNotice.EMAIL_EXISTS
                "rate_limit" -> AccountNotice.RATE_LIMIT
                "same_account_required" -> AccountNotice.SAME_ACCOUNT_REQUIRED
                else -> AccountNotice.UNAVAILABLE
            }
            else -> AccountNotice.UNAVAILABLE
        }
        // Replaces any earlier notice and leaves the account fields untouched.
        mutableState.update { it.copy(notice = notice) }
    }

    /** Signed out: the providers stay, the account's fields go. */
    private fun AccountState.signedOut(notice: AccountNotice?) = AccountState(
        busy = busy,
        googleAvailable = googleAvailable,
        providersLoaded = providersLoaded,
        demoAvailable = demoAvailable,
        emailAvailable = emailAvailable,
        notice = notice,
    )
}
