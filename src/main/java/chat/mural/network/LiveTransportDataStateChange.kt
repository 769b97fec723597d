/*
 * Handles data channel state changes for the current attempt: it records whether the channel is
 * open, calls flushOpening once it opens, and fails the attempt when the channel closes
 * unexpectedly.
 */
package chat.mural.network

import chat.mural.R
import org.webrtc.DataChannel

internal fun LiveTransport.onChannelStateChange(attempt: LiveTransport.Attempt) {
    if (!isCurrent(attempt)) return
    // If state() throws, the state is treated as null, so the channel is recorded as not open.
    val state = try {
        attempt.channel?.state()
    } catch (e: Exception) {
        null
    }
    attempt.channelOpen.set(state == DataChannel.State.OPEN)
    if (state == DataChannel.State.OPEN) flushOpening(attempt)
    // A close during deliberate shutdown, when closing is set, is not reported as a failure.
    if (state == DataChannel.State.CLOSED && !attempt.closing.get()) {
        fail(attempt, applicationContext.getString(R.string.error_transport_channel_closed))
    }
}
