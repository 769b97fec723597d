/*
 * Failures of account sign-in and the managed API, as exceptions that can be thrown and matched
 * case by case.
 */
package chat.mural.core

/** Account and managed API failures. [Http] keeps the status and the API's error code. */
sealed class AccountFailure(message: String) : Exception(message) {
    data object Google : AccountFailure("Google sign-in failed")
    data object InvalidResponse : AccountFailure("The account service sent an invalid response")
    data object Unavailable : AccountFailure("The account service is unavailable")
    /**
     * The message joins both fields, so status 401 with code "expired" reads "HTTP 401 expired".
     */
    class Http(val status: Int, val code: String) : AccountFailure("HTTP $status $code")
}
