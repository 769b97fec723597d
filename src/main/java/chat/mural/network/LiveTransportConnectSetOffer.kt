/*
 * Applies a prepared offer description through setDescription, passing true where setAnswer passes
 * false.
 */
package chat.mural.network

import org.webrtc.SessionDescription

internal suspend fun LiveTransport.setOffer(attempt: LiveTransport.Attempt, description: SessionDescription) {
    setDescription(attempt, true, description)
}
