/*
 * Shared helpers open the settings sheet and tap a tagged row in it. A Robolectric UI test uses
 * them to change each learning preference, then compares the whole saved Preferences record.
 * openSettings must run before setting, because setting scrolls the settings list, which exists
 * only while the sheet is open.
 */
package chat.mural.app

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens the settings sheet from the top bar. */
internal fun App.openSettings() {
    // Waits for the top-bar tab first, so the click doesn't run before the tab is shown.
    awaitTag("tab-settings")
    click("tab-settings")
    awaitTag("settings-list")
}

/** Scrolls the settings list to [tag] and taps it. */
internal fun App.setting(tag: String) {
    // First scrolls the list until a node with the tag exists, then scrolls that node itself into
    // view so the click lands on it.
    compose.onNodeWithTag("settings-list").performScrollToNode(hasTestTag(tag))
    compose.onNodeWithTag(tag).performScrollTo()
    click(tag)
}

/** The settings sheet changes the learning preferences, and they are saved. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val app = App(App.onboarded())

    @Test fun settingsChangeThePreferences() {
        app.openSettings()
        app.setting("settings-learning-language")
        app.setting("settings-language-de")
        app.setting("settings-meaning-language")
        app.setting("settings-meaning-Japanese")
        app.setting("settings-meaning-subtitles")
        app.setting("settings-limit-20")
        app.setting("settings-interests")
        // The text has spaces around it; the saved interests must come back trimmed as "trains and
        // jazz".
        app.compose.onNodeWithTag("settings-interests").performTextInput("  trains and jazz ")
        app.setting("settings-interests-save")
        // Built from onboarded("de"), so only the fields changed here differ; meaningVisible is
        // false after the subtitles row is toggled once.
        val expected = App.onboarded("de").preferences
            .copy(meaningLanguage = "Japanese", meaningVisible = false, sessionMinutes = 20, interests = "trains and jazz")
        assertEquals(expected, app.vm.archive.preferences)
    }
}
