/*
 * Wraps the raw answer text as an ANSWER SessionDescription and applies it, passing false where
 * setOffer passes true.
 */
package chat.mural.network

import org.webrtc.SessionDescription

internal suspend fun LiveTransport.setAnswer(attempt: LiveTransport.Attempt, answer: String) {
    setDescription(attempt, false, SessionDescription(SessionDescription.Type.ANSWER, answer))
}
