/*
 * Starts a one-minute German talk, speaks one line, and then advances the main looper's clock past
 * the limit so the talk ends on time. Continuing must reopen listening under the same session ID.
 * The new greeting must report the earlier history.
 */
package chat.mural.app

import android.os.Looper
import chat.mural.stubs.OpenAIServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A talk that ended on its time limit continues as the same talk, with its history. */
@RunWith(RobolectricTestRunner::class)
class ContinueTalkTest {
    @get:Rule val app = App(App.onboarded("de").run { copy(preferences = preferences.copy(sessionMinutes = 1)) }, personalKey = true)

    @Test fun timeLimitedTalkContinues() {
        val clock = shadowOf(Looper.getMainLooper())
        app.startTalk()
        app.awaitText("Hello (de)! What shall we talk about?")
        clock.idleFor(Duration.ofSeconds(3))
        OpenAIServer.current!!.peers.last().speak("Ich trinke gern Kaffee")
        app.awaitText("You said: \"Ich trinke gern Kaffee\"")
        val id = app.vm.session!!.id

        // With 3 seconds already advanced, one more minute brings the elapsed time to 63 s, past
        // the one-minute sessionMinutes limit.
        clock.idleFor(Duration.ofMinutes(1))
        app.awaitTag("talk-continue")
        assertEquals("Ready to continue", app.status())
        assertEquals("The talk reached its time limit.", app.vm.notice)
        assertEquals("Time limit", app.vm.archive.sessions.single().endReason)

        app.click("talk-continue")
        app.await("listening") { app.status() == "Listening" }
        app.awaitText("Hello (de)! We said 3 things so far; last: \"You said:")
        assertEquals(id, app.vm.session!!.id)
        // The greeting counts 3 earlier passages, and the continued greeting makes 4.
        assertEquals(4, app.vm.passages.size)
    }
}
