package chat.mural.live

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.mural.MuralViewModel
import chat.mural.accounts.await
import chat.mural.core.Speaker
import chat.mural.stubs.OpenAIServer
import chat.mural.stubs.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J5: a voice talk on the personal key: connect, both sides' captions, a typed message, mute, end, saved. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PersonalKeyTalkTest {
    @Before fun start() = Stubs.start()

    @Test fun talkConnectsShowsCaptionsAndIsSaved() {
        val vm = MuralViewModel(ApplicationProvider.getApplicationContext<Application>())
        await("history") { !vm.loadingHistory }
        val openAI = OpenAIServer.current!!
        vm.saveKey(openAI.key, use = true)

        vm.startVoice()
        await("connection") { vm.state == "listening" }
        await("the partner's opening") { vm.passages.any { it.speaker == Speaker.assistant && it.text.startsWith("Hello") } }

        openAI.peers.last().speak("Ich trinke gern Kaffee")
        await("the learner's words") { vm.passages.any { it.speaker == Speaker.user && it.text == "Ich trinke gern Kaffee" } }
        await("the answer to them") { vm.passages.any { it.speaker == Speaker.assistant && "You said: \"Ich trinke gern Kaffee\"" in it.text } }

        vm.sendTyped("Guten Morgen")
        await("the answer to the typed message") { vm.passages.any { it.speaker == Speaker.assistant && "You said: \"Guten Morgen\"" in it.text } }

        vm.toggleMute()
        assertEquals("muted", vm.state)
        assertTrue(vm.transport.activeAttempt!!.audioDeviceModule!!.microphoneMuted)

        val id = vm.session!!.id
        vm.endVoice()
        await("the end") { !vm.isRunning }
        val saved = vm.archive.sessions.single { it.id == id }
        assertEquals("Ended", saved.endReason)
        assertTrue(saved.passages.any { "Guten Morgen" in it.text })
    }
}
