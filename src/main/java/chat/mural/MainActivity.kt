/*
 * Connects three view models to one Compose screen. onCreate sets the pinyin reader and attaches
 * the purchase view model to this activity. It then starts two collectors in lifecycleScope: one
 * forwards each account state to the main and purchase view models, and the other passes the
 * balance read by each finished hosted-readiness check back to the account view model. The screen
 * gets callbacks for the microphone permission, backup export and import through the system
 * document pickers, and the account and purchase actions. Launchers for the permission and file
 * results are registered as fields, so they exist before the activity starts.
 */
package chat.mural

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import chat.mural.core.ArchiveCodec
import chat.mural.core.ArchiveError
import chat.mural.core.IcuHanReader
import chat.mural.core.MandarinPinyin
import chat.mural.ui.MuralApp
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's one activity: its three view models, the microphone permission, backup files and Google sign-in. */
class MainActivity : ComponentActivity() {
    /**
     * ViewModelLazy creates the view model on first access from this activity's store, factory and
     * extras. Later accesses get the same instance for as long as the store keeps it.
     */
    internal val vm: MuralViewModel by ViewModelLazy(
        MuralViewModel::class, MuralViewModelStoreProvider(this), MuralViewModelFactoryProvider(this), MuralViewModelExtrasProvider(null, this),
    )
    private val account: AccountViewModel by ViewModelLazy(
        AccountViewModel::class, AccountViewModelStoreProvider(this), AccountViewModelFactoryProvider(this), AccountViewModelExtrasProvider(null, this),
    )
    private val purchases: MinutePurchaseViewModel by ViewModelLazy(
        MinutePurchaseViewModel::class, MinutePurchaseViewModelStoreProvider(this), MinutePurchaseViewModelFactoryProvider(this), MinutePurchaseViewModelExtrasProvider(null, this),
    )

    /** Why the talk can't start without the microphone; with [microphoneBlocked], only settings can change it. */
    private var microphoneMessage: String? by mutableStateOf(null)
    private var microphoneBlocked: Boolean by mutableStateOf(false)

    /**
     * registerForActivityResult has to be called before the activity starts, so the launchers are
     * fields and not built in the click handlers.
     */
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            microphoneMessage = null
            microphoneBlocked = false
            // A grant starts the voice at once, so the user doesn't have to tap again.
            vm.startVoice()
        } else {
            // Without a rationale to show, the system won't ask again.
            microphoneBlocked = !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
            microphoneMessage = getString(
                if (microphoneBlocked) R.string.notice_microphone_blocked else R.string.notice_microphone_permission_needed,
            )
        }
    }

    /**
     * The file name passed to launch is only the picker's suggestion. A null uri means the user
     * cancelled, and nothing happens.
     */
    private val exporter = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) lifecycleScope.launch { exportBackup(uri) }
    }

    /**
     * Both types are accepted, so a backup saved as generic binary can still be picked.
     */
    private val importer = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { importBackup(uri) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any view model is touched in onCreate.
        MandarinPinyin.reader = IcuHanReader
        // The purchase view model keeps only a weak reference to this activity.
        purchases.attach(this)
        // StateFlow replays its current value, so the main and purchase view models both get the
        // account state right away and then every change.
        lifecycleScope.launch { account.state.collect { vm.accountChanged(it); purchases.accountChanged(it) } }
        // Each finished read of hosted readiness hands the balance it read to the account, so the sheets show the server's minutes.
        lifecycleScope.launch {
            // snapshotFlow emits when the Compose state hostedReadiness changes, and only checks
            // that are verified and finished pass. showMinutes then ignores the balance unless its
            // owner is the account signed in now.
            snapshotFlow { vm.hostedReadiness }.filter { it.verified && !it.checking }.collect {
                vm.cachedHostedBalance?.let { (owner, minutes) -> account.showMinutes(owner.accountID, minutes) }
            }
        }
        setContent {
            // collectAsStateWithLifecycle collects only while the activity is at least started.
            val transitionBusy by account.transitionBusy.collectAsStateWithLifecycle()
            MuralApp(
                vm = vm,
                microphoneMessage = microphoneMessage,
                onRequestMicrophone = ::requestMicrophone,
                onOpenAppSettings = if (microphoneBlocked) ::openAppSettings else null,
                onExport = { exporter.launch("mural-backup.json") },
                onImport = { importer.launch(arrayOf("application/json", "application/octet-stream")) },
                account = account,
                onGoogleSignIn = { account.signInWithGoogle { c, n -> signInWithGoogle(c, n) } },
                onEmailSignIn = account::signInWithEmail,
                onAddEmailPassword = account::addEmailPassword,
                onSignOut = account::signOut,
                onDeleteAccount = account::deleteAccount,
                accountTransitionBusy = transitionBusy,
                purchases = purchases,
                onBuyMinutes = { productID, _ -> purchases.launch(productID) },
            )
        }
    }

    private fun requestMicrophone() {
        // With the permission already granted, no system dialog is shown and any leftover message
        // is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            microphoneMessage = null
            microphoneBlocked = false
            vm.startVoice()
        } else {
            microphone.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun openAppSettings() {
        // Opens this app's page in system settings, the only place where a permission the system
        // won't ask for again can be granted.
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    private suspend fun exportBackup(uri: Uri) {
        runCatching {
            // exportData runs in the caller's context; only the write moves to Dispatchers.IO.
            val bytes = vm.exportData()
            withContext(Dispatchers.IO) {
                (contentResolver.openOutputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { it.write(bytes) }
            }
        }.onSuccess {
            Toast.makeText(this, getString(R.string.settings_backup_exported_toast), Toast.LENGTH_SHORT).show()
        }.onFailure { vm.fail(it, R.string.error_file_open_failed) }
    }

    /** The document's bytes, read up to one past ArchiveCodec.MAX_BYTES so a larger file fails as too large. */
    internal fun readBackup(context: Context, uri: Uri): ByteArray {
        val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        return input.use {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            // The check comes before each read, so reading stops once more than MAX_BYTES are
            // held. The result is at most MAX_BYTES plus one 64 KiB buffer.
            while (out.size() <= ArchiveCodec.MAX_BYTES) {
                val count = it.read(buffer)
                // read returns -1 at the end of the stream.
                if (count < 0) break
                out.write(buffer, 0, count)
            }
            out.toByteArray()
        }
    }

    /** An import failure in the error dialog: the archive's own kind, else the file couldn't be read. */
    internal fun showFailure(error: Throwable) {
        vm.fail(
            error,
            when ((error as? ArchiveError)?.kind) {
                ArchiveError.Kind.TOO_LARGE -> R.string.error_backup_too_large
                null -> R.string.error_file_open_failed
                else -> R.string.error_import_failed
            },
        )
    }
}
