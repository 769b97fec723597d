/*
 * Bundles an SDP string with an optional provider session ID and an optional lease.
 */
package chat.mural.network

data class LiveSessionConnection(
    val sdp: String,
    val providerSessionID: String?,
    val lease: LiveSessionLease? = null,
) {
    /**
     * Returns fixed text, so string output never shows the SDP, ID or lease.
     */
    override fun toString(): String = "LiveSessionConnection([redacted])"
}
