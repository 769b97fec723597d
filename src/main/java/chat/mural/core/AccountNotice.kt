/*
 * Enumerates sixteen notice kinds covering sign-in, storage, billing, deletion, rate limiting and
 * email credential outcomes; entries carry no data.
 */
package chat.mural.core

// Account status and error notices.
enum class AccountNotice {
    UNAVAILABLE,
    SIGN_IN_AGAIN,
    INVALID_RESPONSE,
    SECURE_STORAGE,
    GOOGLE,
    BILLING_UNRESOLVED,
    APPLE_DELETION,
    SIGNED_OUT_LOCALLY,
    DELETED,
    SAME_ACCOUNT_REQUIRED,
    DEMO_CREDENTIALS,
    RATE_LIMIT,
    EMAIL_CREDENTIALS,
    EMAIL_PASSWORD,
    EMAIL_ADDRESS,
    EMAIL_EXISTS
}
