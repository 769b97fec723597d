/*
 * Polls condition and fails with the given label after 15 seconds. Between checks it runs queued
 * main-looper work and sleeps 10 ms, so answers from other threads can land.
 */
package chat.mural.accounts

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds; the stand-in answers on other threads. */
internal fun await(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
