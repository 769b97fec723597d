package chat.mural.network

/**
 * What a live session is opened with: the local SDP offer, the learning language's locale, and the
 * longest the session may run (the hosted provider sets it; null leaves it to the provider).
 */
data class LiveSessionRequest(
    val sdp: String,
    val locale: String,
    val durationMillis: Long? = null,
)
