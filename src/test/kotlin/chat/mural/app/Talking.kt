package chat.mural.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import org.robolectric.Shadows.shadowOf

/** Taps start on the Talk tab with the microphone allowed ([connecting] runs right after the tap), until the talk listens. */
fun App.startTalk(connecting: () -> Unit = {}) {
    shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    awaitTag("talk-start")
    click("talk-start")
    connecting()
    await("listening") { status() == "Listening" }
}

/** The Talk tab's status line. */
fun App.status(): String = compose.onNodeWithTag("talk-status").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

/** Runs the app until a text containing [text] shows. */
fun App.awaitText(text: String) = await(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
