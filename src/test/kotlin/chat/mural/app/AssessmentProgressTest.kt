/*
 * Has a German talk produce one spoken passage, ends it, and checks the assessment in the Words
 * tab. It checks the request sent to the OpenAI stub, each word row with its stage label,
 * filtering by search, and removal. Removing the only match shows the empty state and records the
 * word, in lower case, among the hidden words.
 */
package chat.mural.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import chat.mural.stubs.OpenAIServer
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A finished talk's passage is assessed into the Words tab: words with their recall stage, search, remove. */
@RunWith(RobolectricTestRunner::class)
class AssessmentProgressTest {
    @get:Rule val app = App(App.onboarded("de"), personalKey = true)

    @Test fun assessedWordsShowAndCanBeSearchedAndRemoved() {
        app.startTalk()
        OpenAIServer.current!!.peers.last().speak("Ich trinke gern Kaffee")
        app.awaitText("You said: \"Ich trinke gern Kaffee\"")
        app.click("talk-end")
        // Ending the talk is waited on first, since the assessment request is checked right after
        // the tab switch.
        app.await("the end") { app.status() == "Ended" }

        app.click("tab-words")
        assertTrue(OpenAIServer.current!!.responses.any { it["instructions"]!!.jsonPrimitive.content.startsWith("Assess the learner's passage") })
        app.awaitTag("word-ich")
        app.compose.onNodeWithTag("word-ich").assert(hasAnyDescendant(hasText("New")))
        app.compose.onNodeWithTag("words-search").performTextInput("kaf")
        // Typing kaf keeps only matching words, so the ich row goes while kaffee stays.
        app.compose.onNodeWithTag("word-ich").assertDoesNotExist()
        app.compose.onNodeWithTag("word-kaffee").assert(hasAnyDescendant(hasText("the word \"Kaffee\"")))

        // The list is scrolled to the row's key first, so its remove button is composed and can
        // take the click.
        app.compose.onNodeWithTag("words-list").performScrollToKey("kaffee")
        app.compose.onNodeWithTag("word-remove-kaffee").performClick()
        app.compose.onNodeWithTag("word-kaffee").assertDoesNotExist()
        // Here words-empty appears once kaffee is removed, because the search still filters the
        // list to that one word.
        app.awaitTag("words-empty")
        assertEquals(listOf("kaffee"), app.vm.archive.preferences.hiddenWords)
        // The assessed capability reads as the passage's words.
        assertEquals("Ich trinke gern Kaffee", app.vm.archive.sessions.single().assessments.single().capability)
    }
}
