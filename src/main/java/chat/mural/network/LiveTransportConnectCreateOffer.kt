/*
 * Produces the session offer for an attempt by delegating to createOffer.
 */
package chat.mural.network

import org.webrtc.SessionDescription

internal suspend fun LiveTransport.offer(attempt: LiveTransport.Attempt): SessionDescription {
    return createOffer(attempt)
}
