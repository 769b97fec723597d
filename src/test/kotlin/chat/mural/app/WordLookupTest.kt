/*
 * A Robolectric UI test starts a Chinese talk on the personal key and has the stub peer speak a
 * sentence. It taps one character of that sentence's caption. The lookup dialog must show the
 * word's pinyin and its meaning, and the last request to the stub must ask for a streamed answer
 * with the meaning instructions.
 */
package chat.mural.app

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import chat.mural.stubs.OpenAIServer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tapping a word in a Chinese caption opens the lookup with its pinyin and the streamed meaning. */
@RunWith(RobolectricTestRunner::class)
class WordLookupTest {
    @get:Rule val app = App(App.onboarded("zh"), personalKey = true)

    @Test fun captionWordShowsPinyinAndMeaning() {
        app.startTalk()
        OpenAIServer.current!!.peers.last().speak("我喜欢喝咖啡")
        // Index 4 of "我喜欢喝咖啡" is 咖 (我0 喜1 欢2 喝3 咖4 啡5); the tap selects the word 咖啡, as the
        // meaning text shows.
        app.tapCaption("我喜欢喝咖啡", 4, reply = "Tell me more about \"我喜欢喝咖啡\".")
        app.awaitTag("lookup-dialog")
        app.compose.onNodeWithTag("lookup-pinyin").assertTextEquals("kāfēi")
        app.awaitTag("lookup-meaning")
        app.compose.onNodeWithTag("lookup-meaning").assertTextEquals("\"咖啡\" — as used in \"我喜欢喝咖啡\" (1 word).")
        // The meaning request must set stream to true.
        assertEquals(JsonPrimitive(true), OpenAIServer.current!!.responses.last()["stream"])
        assertTrue(OpenAIServer.current!!.responses.last()["instructions"]!!.jsonPrimitive.content.startsWith("Give the meaning of the first line's word as it is used in the second line"))
    }
}
