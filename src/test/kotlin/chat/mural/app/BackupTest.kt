/*
 * Exercises export and import of the archive through the settings rows and their document pickers.
 * pick taps a row by its string and answers the launched intent with a result carrying a URI, so
 * no real picker opens. Export writes to an output stream registered with the shadow content
 * resolver, and that output must decode back to the live archive. Import reads a file in the cache
 * directory. Three refused files must each show their error dialog, leave the archive unchanged
 * and raise no toast.
 */
package chat.mural.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import chat.mural.R
import chat.mural.core.Archive
import chat.mural.core.ArchiveCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Export writes the archive to a created document; import replaces it, or shows why a file was refused. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule val app = App(App.onboarded().run { copy(preferences = preferences.copy(interests = "Flamenco")) })
    private val activity get() = app.compose.activity
    private val file get() = File(activity.cacheDir, "backup.json")

    /** Taps the settings row [label] and answers its document picker with [uri]. */
    private fun pick(label: Int, uri: Uri = Uri.fromFile(file)) {
        val text = activity.getString(label)
        app.compose.onNodeWithTag("settings-list").performScrollToNode(hasText(text))
        app.compose.onNodeWithText(text).performClick()
        // The tap is expected to have started an activity for result; that request is answered
        // with RESULT_OK and the URI as its data.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun exportWritesTheArchiveAndImportReplacesIt() {
        app.awaitTag("talk-status")
        app.click("tab-settings")
        val document = Uri.parse("content://documents/mural-backup.json")
        // Registering the stream sends writes to this content URI into memory, where the exported
        // bytes are decoded.
        val exported = ByteArrayOutputStream().also { shadowOf(activity.contentResolver).registerOutputStream(document, it) }
        pick(R.string.settings_export_backup, document)
        app.await("the export") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.settings_backup_exported_toast) }
        // Decoding the exported bytes must give back exactly the archive the app holds, including
        // the Flamenco interests set by the rule.
        assertEquals(app.vm.archive, ArchiveCodec.decode(exported.toByteArray()))

        val backup = App.onboarded("fr")
        file.writeBytes(ArchiveCodec.encode(backup))
        pick(R.string.settings_import_backup)
        app.await("the import") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.settings_backup_imported_toast) }
        assertEquals(backup, app.vm.archive)
    }

    @Test fun refusedBackupsShowTheirErrors() {
        app.awaitTag("talk-status")
        val archive = app.vm.archive
        app.click("tab-settings")
        listOf(
            R.string.error_backup_too_large to { RandomAccessFile(file, "rw").use { it.setLength(ArchiveCodec.MAX_BYTES + 1L) } },
            R.string.error_import_failed to { file.writeBytes(ArchiveCodec.encode(Archive(schemaVersion = 3))) },
            R.string.error_import_failed to { file.writeText("{\"sessions\": 1}") },
        ).forEach { (message, write) ->
            file.delete()
            // The cases are one byte over ArchiveCodec.MAX_BYTES, an archive with schemaVersion 3,
            // and JSON where sessions is a number. The first expects the too-large error, and the
            // other two expect import failure. The file is deleted beforehand, so no bytes carry
            // over from an earlier case.
            write()
            pick(R.string.settings_import_backup)
            app.await("the error") { app.compose.onAllNodesWithText(activity.getString(message)).fetchSemanticsNodes().isNotEmpty() }
            // OK is tapped so each case starts with no dialog left open.
            app.compose.onNodeWithText(activity.getString(R.string.common_ok)).performClick()
        }
        assertEquals(archive, app.vm.archive)
        // Zero toasts shows that no refused file was reported as imported.
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
