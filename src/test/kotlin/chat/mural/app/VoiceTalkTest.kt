package chat.mural.app

import chat.mural.LearningRepository
import chat.mural.core.Speaker
import chat.mural.stubs.OpenAIServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** J5: a voice talk on the personal key: ringback while connecting, both sides' captions, mute, end, saved. */
@RunWith(RobolectricTestRunner::class)
class VoiceTalkTest {
    @get:Rule val app = App(App.onboarded("de"), personalKey = true)

    @Test fun talkShowsBothSidesMutesEndsAndIsSaved() {
        val ringback = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> ringback += shadow }
        app.startTalk {
            assertEquals("connecting", app.vm.state)
            assertTrue(ringback.single().isReallyPlaying)
        }
        assertEquals(ShadowMediaPlayer.State.END, ringback.single().state)
        app.awaitText("Hello (de)! What shall we talk about?")

        OpenAIServer.current!!.peers.last().speak("Ich trinke gern Kaffee")
        app.awaitText("Ich trinke gern Kaffee")
        app.awaitText("You said: \"Ich trinke gern Kaffee\"")

        app.click("talk-mute")
        assertEquals("Muted", app.status())
        assertTrue(app.vm.transport.activeAttempt!!.audioDeviceModule!!.microphoneMuted)

        app.click("talk-end")
        app.await("the end") { app.status() == "Ended" }
        val saved = LearningRepository(app.compose.activity).load().archive.sessions.single()
        assertEquals("Ended", saved.endReason)
        assertTrue(saved.passages.any { it.speaker == Speaker.user && it.text == "Ich trinke gern Kaffee" })
    }
}
