/*
 * A Robolectric UI test starts with a saved personal key and one past talk, and opens settings. It
 * checks the key status and usage lines, replaces the key, removes it, and saves a new one. The
 * stored key is checked through vm.credentials after each step. Private helpers scroll the
 * settings list to a text and save a typed key.
 */
package chat.mural.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import chat.mural.core.SessionRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings replace, remove and save the personal key, and show its usage. */
@RunWith(RobolectricTestRunner::class)
class PersonalKeyTest {
    /**
     * One past talk with 125 voice seconds and 3 searches feeds the usage lines; personalKey =
     * true starts the app with a key already saved.
     */
    @get:Rule val app = App(App.onboarded().copy(sessions = listOf(SessionRecord(languageID = "es", voiceSeconds = 125.0, searchCalls = 3))), personalKey = true)

    /**
     * performScrollToNode fails when no node has the text, so show also asserts that the text is
     * in the list.
     */
    private fun show(text: String) = app.compose.onNodeWithTag("settings-list").performScrollToNode(hasText(text))

    private fun saveKey(key: String) {
        app.setting("settings-key")
        app.compose.onNodeWithTag("settings-key-field").performTextInput(key)
        app.click("settings-key-save")
    }

    @Test fun keyIsReplacedRemovedAndSaved() {
        app.openSettings()
        // 125 s shows as "2 min 5 s", since 125 = 2 × 60 + 5.
        listOf("Key saved", "Voice time", "2 min 5 s", "Web searches", "3").forEach(::show)
        saveKey("sk-replaced")
        // Saving over an existing key replaces it without a removal first.
        assertEquals("sk-replaced", app.vm.credentials.key())

        show("Remove key")
        app.compose.onNodeWithText("Remove key").performClick()
        app.click("settings-remove-key-confirm")
        // Removal must clear both the hasKey flag and the stored key.
        assertFalse(app.vm.hasKey)
        assertNull(app.vm.credentials.key())
        show("Key required")

        saveKey("sk-new")
        show("Key saved")
        assertEquals("sk-new", app.vm.credentials.key())
    }
}
