/*
 * Helpers on the App test rule drive a talk. They start it with microphone permission, read the
 * status line, wait for text, and tap one character of a caption. tapCaption uses the caption's
 * text layout from semantics, so it runs only after awaitText has seen the reply.
 */
package chat.mural.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import org.robolectric.Shadows.shadowOf

/** Taps start on the Talk tab with the microphone allowed ([connecting] runs right after the tap), until the talk listens. */
fun App.startTalk(connecting: () -> Unit = {}) {
    shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    awaitTag("talk-start")
    click("talk-start")
    // connecting runs before the listening wait, so it sees the app while the talk is still
    // connecting.
    connecting()
    await("listening") { status() == "Listening" }
}

/** The Talk tab's status line. */
fun App.status(): String = compose.onNodeWithTag("talk-status").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

/** Runs the app until a text containing [text] shows. */
fun App.awaitText(text: String) = await(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Taps character [index] of the caption [text] once [reply], the end of the partner's answer, shows:
 * each new caption scrolls the list, and a tap while it moves lands elsewhere.
 */
fun App.tapCaption(text: String, index: Int, reply: String) {
    awaitText(reply)
    compose.waitForIdle()
    val caption = compose.onNodeWithText(text)
    // The GetTextLayoutResult action fills the passed list; single fails unless exactly one layout
    // came back.
    val layout = mutableListOf<TextLayoutResult>().also { caption.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single()
    // Clicks the centre of the character's bounding box in the caption's own coordinates, e.g.
    // index 4 selects the fifth character.
    caption.performTouchInput { click(layout.getBoundingBox(index).center) }
}
