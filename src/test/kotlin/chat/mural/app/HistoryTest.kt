/*
 * A Robolectric UI test seeds the archive with two past talks and opens one from the history in
 * settings. It checks that the talk's two passages show, deletes it, and checks that only the
 * other talk stays in the archive. It then uses Delete all data, which must reset the archive to
 * an empty Archive() and send the app back to onboarding.
 */
package chat.mural.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import chat.mural.core.Archive
import chat.mural.core.Fragment
import chat.mural.core.Passage
import chat.mural.core.SessionRecord
import chat.mural.core.Speaker
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The history shows a past talk's passages and deletes it; delete all data empties the archive. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * A two-passage talk, one passage per speaker; each passage has a single fragment whose text
     * fields all repeat the passage text.
     */
    private val talk = SessionRecord(
        languageID = "es", endedAt = 1.0,
        passages = listOf(Speaker.user to "Quiero un café", Speaker.assistant to "¿Con leche?").map { (speaker, text) ->
            Passage(text, speaker, listOf(Fragment(text, speaker, text)))
        },
    )
    /**
     * A second talk stays behind, so a single delete can be told apart from clearing everything.
     */
    private val other = SessionRecord(languageID = "es")

    @get:Rule val app = App(App.onboarded().copy(sessions = listOf(other, talk)))

    @Test fun talkIsShownAndDeletedThenAllDataIs() {
        app.openSettings()
        app.setting("settings-history")
        app.click("history-${talk.id}")
        app.compose.onNodeWithText("Quiero un café").assertExists()
        app.compose.onNodeWithText("¿Con leche?").assertExists()
        app.click("history-delete-${talk.id}")
        app.click("history-delete-confirm")
        app.compose.onNodeWithTag("history-${talk.id}").assertDoesNotExist()
        // The archive must hold exactly [other], proving the delete removed only the chosen talk.
        assertEquals(listOf(other), app.vm.archive.sessions)

        app.click("history-close")
        // Delete all data sits further down the list, so it is scrolled into view before the tap.
        app.compose.onNodeWithTag("settings-list").performScrollToNode(hasText("Delete all data"))
        app.compose.onNodeWithText("Delete all data").performClick()
        app.click("settings-delete-all-confirm")
        assertEquals(Archive(), app.vm.archive)
        // An empty archive opens on onboarding, as StartEmptyTest also checks.
        app.awaitTag("onboarding")
    }
}
