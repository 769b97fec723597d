/*
 * Plays a looping ringback sound with voice-communication audio attributes. start and stop are
 * synchronized on the instance. start does nothing while a player exists, and stop releases and
 * clears it so a later start plays again. Any setup or playback error stops and releases the
 * player.
 */
package chat.mural.network

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import chat.mural.R

class ConnectionRingback(private val context: Context) {
    private var player: MediaPlayer? = null

    @Synchronized
    fun start() {
        if (player != null) return
        try {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val newPlayer = MediaPlayer.create(context, R.raw.connection_ringback, attributes, 0) ?: return
            // The player is stored before it is configured and started, so the catch's stop()
            // releases it if a later step throws.
            player = newPlayer
            newPlayer.isLooping = true
            newPlayer.setOnErrorListener { _, _, _ ->
                stop()
                // Returning true marks the error as handled.
                true
            }
            newPlayer.start()
        } catch (e: Exception) {
            stop()
        }
    }

    @Synchronized
    fun stop() {
        val activePlayer = player ?: return
        // The field is cleared before release, so a release that throws still leaves the instance
        // ready to start.
        player = null
        try {
            activePlayer.release()
        } catch (e: Exception) {
        }
    }
}
