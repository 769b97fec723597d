/*
 * Defines the report sheet's state, the reasons and submission body for a report on AI output, and
 * the checks an excerpt passes before sending: it is cut to 2000 characters, then refused if
 * blank, holding control characters other than line breaks and tabs, or holding something shaped
 * like a credential.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

/** The report sheet's state; [generation] grows with each new selection. */
data class ReportState(
    val selection: Selection? = null,
    val generation: Int = 0,
    val available: Boolean = false,
    val delivery: ReportDelivery = ReportDelivery.CHECKING,
) {
    data class Selection(val excerpt: String, val languageID: String)
}

enum class ReportDelivery { CHECKING, READY, UNAVAILABLE, SENDING, SENT, FAILED }

enum class ReportReason(val wireValue: String) {
    /**
     * wireValue is the lowercase string sent for each reason, so renaming a constant leaves what
     * is sent unchanged.
     */
    INCORRECT("incorrect"),
    HARMFUL("harmful"),
    INAPPROPRIATE("inappropriate"),
    OTHER("other"),
}

@Serializable
data class AIReportSubmission(
    val reportID: String,
    val languageID: String,
    val reason: String,
    val excerpt: String,
    val policyVersion: String,
)

internal const val MAX_REPORT_EXCERPT = 2000
/**
 * The minimum lengths keep short text after a prefix, such as "Bearer me", from counting as a
 * credential.
 */
private val reportCredential = Regex("""(sk-[A-Za-z0-9_-]{16,}|AIza[0-9A-Za-z_-]{20,}|Bearer\s+[A-Za-z0-9._~+/-]{16,}|-----BEGIN [A-Z ]*PRIVATE KEY-----)""")

/** At most 2000 characters, so a long selection is shortened rather than refused. */
fun String.boundedReportExcerpt(): String = take(MAX_REPORT_EXCERPT)

/** Something shaped like an API key, bearer token or private key. */
fun String.reportExcerptContainsCredential(): Boolean = reportCredential.containsMatchIn(this)

/** Non-blank, within the bound, free of control characters other than line breaks and tabs, and of credentials. */
fun String.validReportExcerpt(): Boolean =
    isNotBlank() && length <= MAX_REPORT_EXCERPT &&
        none { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' } &&
        !reportExcerptContainsCredential()
