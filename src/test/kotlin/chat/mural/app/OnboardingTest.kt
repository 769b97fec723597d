/*
 * A Robolectric UI test starts from an empty archive and picks German to learn and French for
 * meanings across two onboarding steps. It then waits for the consent dialog. It checks the chosen
 * preferences both in the view model and in archive.json under the app's files directory, decoded
 * with ArchiveCodec.
 */
package chat.mural.app

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import chat.mural.core.ArchiveCodec
import chat.mural.core.Preferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Onboarding saves the chosen languages and asks for AI consent. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val app = App()

    @Test fun choicesAreSavedAndConsentAsked() {
        app.awaitTag("onboarding")
        app.compose.onNodeWithTag("onboarding-language-de").performScrollTo().performClick()
        app.click("onboarding-continue")
        app.compose.onNodeWithTag("onboarding-meaning-French").performScrollTo().performClick()
        app.click("onboarding-continue")
        app.awaitTag("consent-dialog")
        // All other fields keep their defaults, so any extra change made by onboarding fails the
        // equality.
        val chosen = Preferences(learningLanguageID = "de", meaningLanguage = "French", hasOnboarded = true)
        assertEquals(chosen, app.vm.archive.preferences)
        val file = File(app.compose.activity.filesDir, "archive.json")
        // The file may not yet hold the new state, so the read is polled; runCatching turns a
        // missing or undecodable file into null and another try.
        app.await("the saved preferences") { runCatching { ArchiveCodec.decode(file.readBytes()).preferences }.getOrNull() == chosen }
    }
}
