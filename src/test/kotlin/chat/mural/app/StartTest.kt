/*
 * Two Robolectric UI tests check which screen the app opens on: onboarding for an empty archive,
 * and the Talk tab for an onboarded one. Each test waits for its own screen's tag and asserts that
 * the other screen's tag is absent.
 */
package chat.mural.app

import androidx.compose.ui.test.onNodeWithTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An empty archive opens on onboarding. */
@RunWith(RobolectricTestRunner::class)
class StartEmptyTest {
    @get:Rule val app = App()

    @Test fun emptyArchiveShowsOnboarding() {
        app.awaitTag("onboarding")
        app.compose.onNodeWithTag("talk-status").assertDoesNotExist()
    }
}

/** A finished onboarding opens on the Talk tab. */
@RunWith(RobolectricTestRunner::class)
class StartOnboardedTest {
    @get:Rule val app = App(App.onboarded())

    @Test fun onboardedArchiveShowsTalk() {
        app.awaitTag("talk-status")
        app.compose.onNodeWithTag("onboarding").assertDoesNotExist()
    }
}
