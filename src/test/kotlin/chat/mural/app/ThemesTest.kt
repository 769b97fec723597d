/*
 * A Robolectric UI test waits for the cloud theme catalog and opens the Topics tab. It checks
 * which Spanish themes show with no filter, with the Connection category, and with a search. It
 * then picks a theme and starts a talk, and waits until the stub peer's session instructions
 * contain that theme's situation.
 */
package chat.mural.app

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import chat.mural.stubs.OpenAIServer
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Topics tab lists the cloud catalog's themes, by category and search; a picked theme leads the next talk. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class ThemesTest {
    @get:Rule val app = App(App.onboarded(), personalKey = true)

    @Test fun catalogThemesFilterAndLeadTheTalk() {
        app.await("the cloud catalog") { app.vm.themeCatalog != null }
        val themes = app.vm.themeCatalog!!.languages.getValue("es")
        // Keeps catalog order and lists the themes whose topic tag currently has a node.
        fun shown() = themes.map { it.id }.filter { app.compose.onAllNodesWithTag("topic-$it").fetchSemanticsNodes().isNotEmpty() }
        app.awaitTag("tab-topics")
        app.click("tab-topics")
        // With no filter, every catalog theme shows, in catalog order.
        assertEquals(themes.map { it.id }, shown())

        app.click("topics-category-Connection")
        // Six themes show, in this order.
        assertEquals(listOf("weekend", "introductions", "friends", "neighbours", "opinions", "future"), shown())
        app.compose.onNodeWithTag("topics-search").performTextInput("friend")
        // The search narrows within the chosen category; "friend" leaves only "friends".
        assertEquals(listOf("friends"), shown())

        app.click("topic-friends")
        assertEquals("friends", app.vm.selectedThemeID)
        app.startTalk()
        val situation = themes.single { it.id == "friends" }.situation
        app.await("the theme in the talk's instructions") {
            OpenAIServer.current!!.peers.lastOrNull()?.session?.get("instructions")?.jsonPrimitive?.content?.contains(situation) == true
        }
    }
}
