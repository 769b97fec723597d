/*
 * Sealed, so callers can match every hosted failure exhaustively. Http's message joins the status
 * and the code: status 429 with code "quota" gives "HTTP 429 quota". With a null code, only the
 * status follows "HTTP".
 */
package chat.mural.network

/**
 * Failures of the managed API's hosted calls. [Http] keeps the status and error code it sent;
 * [Unconfirmed] means the request may or may not have been admitted.
 */
sealed class HostedFailure(message: String) : Exception(message) {
    class Http(
        val status: Int,
        val code: String?,
        val retryable: Boolean? = null,
        val retryAfterMilliseconds: Long? = null,
    ) : HostedFailure("HTTP $status ${code.orEmpty()}")
    data object InvalidRequest : HostedFailure("Invalid hosted request")
    data object InvalidResponse : HostedFailure("Invalid hosted response")
    data object SignInRequired : HostedFailure("Sign-in required")
    data object Unconfirmed : HostedFailure("The hosted request was not confirmed")
}
