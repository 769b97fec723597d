/*
 * Builds the backup part of the settings list inside one SettingsGroup: a tappable learning sync
 * status line, then export, import, history and delete-all rows. Export and import run the
 * callbacks given at construction. History and delete-all only set the shared MutableState flags
 * to true, so what actually opens depends on whoever observes those flags. Export, import and
 * delete-all get enabled = !vm.isRunning and are passed disabled while the view model is running,
 * while the history row never is.
 */
package chat.mural.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import chat.mural.MuralViewModel
import chat.mural.R

internal class BackupItem(
    private val vm: MuralViewModel,
    private val onExport: () -> Unit,
    private val onImport: () -> Unit,
    private val historyState: MutableState<Boolean>,
    private val deleteAllState: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.BackupSettingsItem() {
        SettingsGroup(footer = stringResource(R.string.settings_backup_footer)) {
            // The status text doubles as a refresh control. Its click lambda is remembered per vm,
            // so recomposition reuses the same instance until the view model itself changes.
            Text(
                vm.learningSyncStatus,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .clickable(onClick = remember(vm) { { vm.refreshLearningData() } })
                    .padding(16.dp)
            )
            SettingsRow(
                title = stringResource(R.string.settings_export_backup),
                symbol = SettingsSymbol.EXPORT,
                enabled = !vm.isRunning,
                onClick = onExport
            )
            SettingsDivider()
            SettingsRow(
                title = stringResource(R.string.settings_import_backup),
                symbol = SettingsSymbol.IMPORT,
                enabled = !vm.isRunning,
                onClick = onImport
            )
            SettingsDivider()
            val historyTitle = stringResource(R.string.history_section_title)
            // Nothing in this file sets historyState back to false; closing is left to the flag's
            // owner.
            val historyOpen = remember(historyState) { { historyState.value = true } }
            SettingsRow(
                title = historyTitle,
                modifier = Modifier.testTag("settings-history"),
                chevron = true,
                onClick = historyOpen
            )
            SettingsDivider()
            val deleteTitle = stringResource(R.string.settings_delete_all_data)
            // The red delete-all row also follows isRunning, unlike the history row above it.
            val deleteOpen = remember(deleteAllState) { { deleteAllState.value = true } }
            SettingsRow(
                title = deleteTitle,
                enabled = !vm.isRunning,
                color = MuralColors.red,
                onClick = deleteOpen
            )
        }
    }
}
