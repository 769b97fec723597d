/*
 * A Robolectric UI test reports the partner's opening passage in a talk on the personal key. It
 * first puts a key-shaped excerpt in the form to see the credential warning block sending. It then
 * restores the passage text, gives consent and sends. The report the ManagedServer stub received
 * last must carry the excerpt, the reason and the talk's language.
 */
package chat.mural.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import chat.mural.core.ReportDelivery
import chat.mural.core.Speaker
import chat.mural.stubs.ManagedServer
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A partner's passage is reported: a credential can't be sent, consent is asked, the report is delivered. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @get:Rule val app = App(App.onboarded(), personalKey = true)

    /**
     * Scrolls each control into view before clicking it.
     */
    private fun tap(tag: String) = app.compose.onNodeWithTag(tag).performScrollTo().performClick()

    @Test fun reportedPassageIsDelivered() {
        app.startTalk()
        // Waits until the partner's passage is saved in the archive, not just shown, before
        // reporting it.
        app.await("the partner's saved opening") { app.vm.archive.sessions.any { it.passages.any { p -> p.speaker == Speaker.assistant } } }
        val passage = app.vm.passages.first { it.speaker == Speaker.assistant }
        tap("talk-report-${passage.id}")
        // The form is filled only once the delivery check reports READY.
        app.await("the delivery check") { app.vm.reportState.value.delivery == ReportDelivery.READY }

        val excerpt = app.compose.onNodeWithTag("report-excerpt")
        // An excerpt of "sk-" followed by 24 letters shows the credential warning, and send stays
        // disabled even with a reason and consent set.
        excerpt.performTextReplacement("My key is sk-${"a".repeat(24)}")
        tap("report-reason-incorrect")
        tap("report-consent")
        app.compose.onNodeWithTag("report-credential-warning").assertExists()
        app.compose.onNodeWithTag("report-send").assertIsNotEnabled()

        // Restoring the passage text removes the warning, yet send stays disabled until consent is
        // tapped again.
        excerpt.performTextReplacement(passage.text)
        app.compose.onNodeWithTag("report-credential-warning").assertDoesNotExist()
        app.compose.onNodeWithTag("report-send").assertIsNotEnabled()
        tap("report-consent")
        app.compose.onNodeWithTag("report-send").assertIsEnabled().performClick()
        app.awaitTag("report-success")
        val delivered = ManagedServer.deliveredReports().last()
        // Reads the string content of three fields of the last delivered report, in order:
        // excerpt, reason and languageID.
        assertEquals(listOf(passage.text, "incorrect", "es"), listOf("excerpt", "reason", "languageID").map { delivered.getValue(it).jsonPrimitive.content })
    }
}
