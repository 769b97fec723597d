/*
 * A Robolectric UI test starts a German talk on the personal key and makes the stub OpenAI peer
 * speak one line. After the stub's echo reply, it opens help. The help text must quote the
 * learner's line, and some request to the stub must carry the help instructions.
 */
package chat.mural.app

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import chat.mural.stubs.OpenAIServer
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Help during a talk answers from the talk so far. */
@RunWith(RobolectricTestRunner::class)
class TalkHelpTest {
    @get:Rule val app = App(App.onboarded("de"), personalKey = true)

    @Test fun helpShowsDuringATalk() {
        app.startTalk()
        // Drives the most recent peer on the stub server with the learner's line.
        OpenAIServer.current!!.peers.last().speak("Ich trinke gern Kaffee")
        app.awaitText("You said: \"Ich trinke gern Kaffee\"")

        app.click("talk-help")
        app.awaitTag("talk-help-text")
        // The help text must contain the line labelled with the user role.
        app.compose.onNodeWithTag("talk-help-text").assertTextContains("user: Ich trinke gern Kaffee", substring = true)
        // At least one response request to the stub must have instructions starting with the help
        // prompt.
        assertTrue(OpenAIServer.current!!.responses.any { it["instructions"]!!.jsonPrimitive.content.startsWith("Help the learner go on with the talk so far") })
    }
}
