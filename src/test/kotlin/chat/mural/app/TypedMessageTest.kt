/*
 * A Robolectric UI test types an answer before a German talk and checks that it reaches the talk's
 * session instructions. Inside the talk, after the opening line, it types a message and checks the
 * stub's echo reply. The message must be stored as a single user passage whose one fragment is
 * flagged as typed.
 */
package chat.mural.app

import android.os.Looper
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import chat.mural.core.Speaker
import chat.mural.stubs.OpenAIServer
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A typed answer before a talk becomes its subject; a typed message in the talk is answered. */
@RunWith(RobolectricTestRunner::class)
class TypedMessageTest {
    @get:Rule val app = App(App.onboarded("de"), personalKey = true)

    private fun type(text: String) {
        app.compose.onNodeWithTag("talk-typed-field").performTextInput(text)
        app.click("talk-typed-send")
    }

    @Test fun typedAnswerAndTypedMessage() {
        app.awaitTag("talk-type")
        app.click("talk-type")
        type("Mein Hund heißt Bello")
        // Sending before a talk must not set an error.
        assertNull(app.vm.error)
        app.startTalk()
        // The text typed before the talk must appear in the stub peer's session instructions.
        assertTrue("Mein Hund heißt Bello" in OpenAIServer.current!!.peers.last().session["instructions"].toString())

        app.awaitText("What shall we talk about?")
        // After the opening line shows, three seconds of simulated main-looper time run before the
        // message is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        type("Guten Morgen")
        app.awaitText("You said: \"Guten Morgen\"")
        // Exactly one user passage must exist, with exactly one fragment holding the text and the
        // typed flag.
        assertTrue(app.vm.passages.single { it.speaker == Speaker.user }.fragments.single().run { text == "Guten Morgen" && typed })
    }
}
