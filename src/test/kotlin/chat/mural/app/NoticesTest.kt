package chat.mural.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import chat.mural.ui.NOTICE_FILES
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The notices dialog lists each notice file's heading and text. */
@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    @get:Rule val app = App(App.onboarded())

    @Test fun noticesShowEveryFile() {
        app.openSettings()
        app.setting("settings-notices")
        // Waits for the first file's heading before the list is used, so the scrolls don't run
        // against an empty dialog.
        app.await("the notices") { app.compose.onAllNodesWithText(NOTICE_FILES.first()).fetchSemanticsNodes().isNotEmpty() }
        NOTICE_FILES.forEach { file ->
            val copyright = app.compose.activity.assets.open(file).reader().readLines().first { it.startsWith("Copyright") }
            val list = app.compose.onNodeWithTag("notices-list")
            list.performScrollToNode(hasText(file))
            list.performScrollToNode(hasText(copyright, substring = true))
        }
    }
}
