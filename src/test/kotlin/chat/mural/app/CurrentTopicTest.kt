/*
 * Researches a topic in the Topics tab against the OpenAI stub, then checks the brief: its title
 * and text, two https sources, and a tap on the second source opening its URL. Choosing to talk
 * about the topic selects the current theme. The next talk's session instructions must embed the
 * query and the brief text, and the brief must be recorded on the session.
 */
package chat.mural.app

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import chat.mural.stubs.OpenAIServer
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A researched topic shows its brief with web sources, and the next talk is about it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CurrentTopicTest {
    @get:Rule val app = App(App.onboarded(), personalKey = true)

    @Test fun briefWithSourcesStartsATalkOnIt() {
        app.awaitTag("talk-status")
        app.click("tab-topics")
        app.compose.onNodeWithTag("topic-query").performTextInput("Fallas de Valencia")
        app.click("topic-find")
        app.awaitTag("topic-brief")
        val brief = app.vm.topicBrief!!
        assertTrue(OpenAIServer.current!!.responses.last()["instructions"]!!.jsonPrimitive.content.startsWith("Write a short brief on the query, with its sources."))
        app.compose.onNodeWithTag("topic-brief-title").assertTextEquals("Fallas de Valencia")
        app.compose.onNodeWithTag("topic-brief").assertTextEquals(brief.text)
        assertEquals(2, brief.sources.size)
        // Index 1 is the second source. The row is scrolled into view before the click, and the
        // intent it starts must carry that source's URL.
        app.compose.onNodeWithTag("topic-source-1").performScrollTo().performClick()
        assertEquals(brief.sources[1].url, shadowOf(app.compose.activity).nextStartedActivity.dataString)
        assertTrue(brief.sources.all { it.url.startsWith("https://") })

        app.compose.onNodeWithTag("topic-talk-current").performScrollTo().performClick()
        assertEquals("current", app.vm.selectedThemeID)
        app.startTalk()
        // Polled because the talk's session settings reach the stub asynchronously. The
        // instructions must hold the query, a blank line, then the brief text.
        app.await("the talk's instructions") {
            OpenAIServer.current!!.peers.lastOrNull()?.session?.get("instructions")?.jsonPrimitive?.content
                ?.contains("Fallas de Valencia\n\n${brief.text}") == true
        }
        assertEquals(listOf(brief), app.vm.session!!.topics)
    }
}
