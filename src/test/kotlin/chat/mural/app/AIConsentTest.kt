/*
 * Runs the app with a personal key and no AI consent recorded, and checks the consent dialog that
 * guards cloud actions. A tap on talk-start is parked as the pending cloud action, and the talk
 * stays idle. Accepting records consent version 1 and runs the parked voice start. Settings can
 * reopen the dialog and revoke consent. After that, a typed message is parked too, and declining
 * drops it without adding a passage.
 */
package chat.mural.app

import android.Manifest
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import chat.mural.core.Archive
import chat.mural.core.CloudAction
import chat.mural.core.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Accepting consent runs the parked start; settings review and revoke it; declining drops a parked message. */
@RunWith(RobolectricTestRunner::class)
class AIConsentTest {
    @get:Rule val app = App(Archive(preferences = Preferences(learningLanguageID = "es", hasOnboarded = true)), personalKey = true)

    @Test fun acceptRunsRevokeClearsDeclineDrops() {
        // Microphone permission is granted up front, so the voice start that runs after consent
        // can reach listening without a permission request.
        shadowOf(app.compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.awaitTag("talk-start")
        app.click("talk-start")
        app.awaitTag("consent-dialog")
        assertEquals(CloudAction.StartVoice, app.vm.pendingCloudAction)
        assertEquals("idle", app.vm.state)
        app.click("consent-accept")
        assertEquals(1, app.vm.archive.preferences.aiConsentVersion)
        app.await("the talk") { app.vm.state == "listening" }

        app.openSettings()
        app.setting("settings-review-consent")
        app.awaitTag("consent-dialog")
        app.click("consent-decline")
        app.setting("settings-revoke-consent")
        app.click("settings-revoke-consent-confirm")
        // Only the revoke confirmation is checked to clear aiConsentVersion; the typed send below
        // must then ask for consent again.
        assertNull(app.vm.archive.preferences.aiConsentVersion)
        app.click("settings-done")

        app.click("talk-type")
        app.compose.onNodeWithTag("talk-typed-field").performTextInput("Hola")
        app.click("talk-typed-send")
        app.awaitTag("consent-dialog")
        assertEquals(CloudAction.SendTyped("Hola"), app.vm.pendingCloudAction)
        app.click("consent-decline")
        assertNull(app.vm.pendingCloudAction)
        app.compose.onNodeWithTag("consent-dialog").assertDoesNotExist()
        // Besides clearing the pending action, declining must not let the text through as a
        // passage.
        assertTrue(app.vm.passages.none { it.text == "Hola" })
    }
}
