/*
 * Restores app data from a user-chosen backup document: the file is read off the main thread,
 * passed to the view model, and any thrown failure goes to showFailure.
 */
package chat.mural

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.importBackup(uri: Uri) {
    runCatching {
        // Reading the document is blocking ContentResolver work. Keep it off the UI thread.
        val payload = withContext(Dispatchers.IO) {
            readBackup(context = this@importBackup, uri = uri)
        }
        vm.importData(payload)
    }.onSuccess { ok ->
        if (ok) {
            // Shown only when importData reports true; a false result ends silently.
            Toast.makeText(
                this,
                getString(R.string.settings_backup_imported_toast),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }.onFailure { showFailure(it) }
}
