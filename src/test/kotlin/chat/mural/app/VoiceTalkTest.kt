/*
 * A Robolectric UI test runs a German voice talk on the personal key. It denies the microphone
 * once to show the notice, then starts the talk. It checks that the ringback plays while
 * connecting and has ended once listening. It then checks both captions, mute reaching the audio
 * device module, and the ended talk as stored by a fresh LearningRepository.
 */
package chat.mural.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import chat.mural.LearningRepository
import chat.mural.core.Speaker
import chat.mural.stubs.OpenAIServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** A voice talk on the personal key: ringback while connecting, both sides' captions, mute, end, saved. */
@RunWith(RobolectricTestRunner::class)
class VoiceTalkTest {
    @get:Rule val app = App(App.onboarded("de"), personalKey = true)

    @Test fun talkShowsBothSidesMutesEndsAndIsSaved() {
        val ringback = mutableListOf<ShadowMediaPlayer>()
        // Every media player reports a 5_000 ms duration, and each new player's shadow is
        // collected so the ringback player can be inspected.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> ringback += shadow }
        // Denied once, then allowed: the microphone notice goes once the talk starts.
        shadowOf(app.compose.activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        app.awaitTag("talk-start")
        app.click("talk-start")
        val request = shadowOf(app.compose.activity).lastRequestedPermission
        // Answers the activity's last permission request with a denial, which brings up the
        // microphone notice.
        app.compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.awaitText("Mural needs the microphone to talk.")
        // startTalk grants the permission; the block runs while connecting, when exactly one
        // player exists and is playing.
        app.startTalk {
            assertEquals("connecting", app.vm.state)
            assertTrue(ringback.single().isReallyPlaying)
        }
        app.compose.onAllNodesWithText("Mural needs the microphone to talk.").assertCountEquals(0)
        // The ringback player must have reached END by the time the talk listens.
        assertEquals(ShadowMediaPlayer.State.END, ringback.single().state)
        app.awaitText("Hello (de)! What shall we talk about?")

        OpenAIServer.current!!.peers.last().speak("Ich trinke gern Kaffee")
        app.awaitText("Ich trinke gern Kaffee")
        app.awaitText("You said: \"Ich trinke gern Kaffee\"")

        app.click("talk-mute")
        assertEquals("Muted", app.status())
        // Mute must reach the audio device module of the transport's active attempt, not only the
        // status line.
        assertTrue(app.vm.transport.activeAttempt!!.audioDeviceModule!!.microphoneMuted)

        app.click("talk-end")
        app.await("the end") { app.status() == "Ended" }
        // A new LearningRepository reads what was stored, independent of the view model's
        // in-memory state.
        val saved = LearningRepository(app.compose.activity).load().archive.sessions.single()
        assertEquals("Ended", saved.endReason)
        assertTrue(saved.passages.any { it.speaker == Speaker.user && it.text == "Ich trinke gern Kaffee" })
    }
}
