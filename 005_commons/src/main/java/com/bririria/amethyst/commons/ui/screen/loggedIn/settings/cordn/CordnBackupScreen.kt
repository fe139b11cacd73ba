/*
 * Screen for exporting the account's cordn runtime to a backup file and restoring it from one,
 * with both actions keyed by a passphrase the user types. Export hands the runtime's archive bytes
 * to the file-save helper. Restore first reads a picked file into pendingRestore, which opens a
 * confirmation dialog; only confirming it passes the bytes and passphrase to the runtime for
 * import. Both coroutines set the shared busy, status and error states, and two effects turn those
 * messages into snackbars. When the account has no cordn runtime, an empty state replaces the
 * form.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.cordn.ui.BusyLabel
import com.bririria.amethyst.commons.cordn.ui.SettingsFormBlock
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cancel
import com.bririria.amethyst.commons.resources.cordn_backup_contents_body
import com.bririria.amethyst.commons.resources.cordn_backup_contents_title
import com.bririria.amethyst.commons.resources.cordn_backup_exported
import com.bririria.amethyst.commons.resources.cordn_backup_explainer
import com.bririria.amethyst.commons.resources.cordn_backup_export
import com.bririria.amethyst.commons.resources.cordn_backup_failed
import com.bririria.amethyst.commons.resources.cordn_backup_restore
import com.bririria.amethyst.commons.resources.cordn_backup_restore_body
import com.bririria.amethyst.commons.resources.cordn_backup_restored
import com.bririria.amethyst.commons.resources.cordn_backup_section_export
import com.bririria.amethyst.commons.resources.cordn_backup_section_passphrase
import com.bririria.amethyst.commons.resources.cordn_backup_section_restore
import com.bririria.amethyst.commons.resources.cordn_backup_title
import com.bririria.amethyst.commons.resources.cordn_group_unavailable
import com.bririria.amethyst.commons.resources.cordn_group_unavailable_detail
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.components.rememberFileBytesAccess
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsSection
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CordnBackupScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The account is read once per composition, and runtime may be null; in that case the Scaffold
    // body returns early and neither action button is ever shown.
    val account = accountViewModel.account
    val runtime = account.cordnRuntime
    // The save and open helpers used below both come from this remembered file access object.
    val files = rememberFileBytesAccess()
    val scope = rememberCoroutineScope()

    // The passphrase is shared by export and restore and is cleared only after a successful export
    // or import, so a failure keeps it for a retry.
    var passphrase by remember { mutableStateOf("") }
    // Set for the whole export or import coroutine; it disables both buttons and switches their
    // labels through BusyLabel. Picking a file does not set it.
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bytes of the picked backup; any non-null value shows the confirmation dialog at the end of
    // this function.
    var pendingRestore by remember { mutableStateOf<ByteArray?>(null) }

    // These labels are resolved here, during composition, so the launched coroutines below can use
    // them as plain strings.
    val exportedLabel = stringRes(Res.string.cordn_backup_exported)
    val restoredLabel = stringRes(Res.string.cordn_backup_restored)
    val failedLabel = stringRes(Res.string.cordn_backup_failed)
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on status, so each new message restarts the effect; showSnackbar suspends until the
    // snackbar is gone, then resetting to null lets the same text be shown again later.
    LaunchedEffect(status) {
        status?.let {
            snackbarHostState.showSnackbar(it)
            status = null
        }
    }
    // Mirrors the status effect for error messages.
    LaunchedEffect(error) {
        error?.let {
            snackbarHostState.showSnackbar(it)
            error = null
        }
    }

    // Takes the runtime as an argument and returns without launching anything when it is null.
    fun runExport(rt: CordnRuntime?) {
        if (rt == null) return
        scope.launch {
            try {
                // Old messages are cleared before the work starts, so only the outcome of this run
                // is reported.
                busy = true
                error = null
                status = null
                // The lambda supplies the archive bytes built with the current passphrase, and the
                // Boolean result decides whether success is reported.
                val saved =
                    files.save(
                        suggestedName = "cordn-backup.bin",
                        mimeType = "application/octet-stream",
                    ) { rt.exportArchive(passphrase) }
                // A false result from save leaves the passphrase in place and shows no message.
                if (saved) {
                    status = exportedLabel
                    passphrase = ""
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that cancelling the scope stops the coroutine
                // instead of showing an error snackbar.
                if (e is CancellationException) throw e
                // Falls back to the generic failure label when the exception has no message.
                error = e.message ?: failedLabel
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons never stay
                // disabled.
                busy = false
            }
        }
    }

    // Only reads the file. Nothing is imported here, because the import waits for the dialog's
    // confirmation.
    fun pickRestoreFile() {
        scope.launch {
            try {
                pendingRestore = files.open(listOf("*/*"))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = e.message ?: failedLabel
            }
        }
    }

    // pendingRestore is cleared first so the dialog closes even when the runtime is null and no
    // import runs.
    fun confirmRestore(bytes: ByteArray) {
        pendingRestore = null
        val rt = runtime ?: return
        scope.launch {
            try {
                busy = true
                error = null
                status = null
                // The passphrase is read when the coroutine runs, so it is whatever the field
                // holds at that moment.
                rt.importArchive(bytes, passphrase)
                status = restoredLabel
                passphrase = ""
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = e.message ?: failedLabel
            } finally {
                busy = false
            }
        }
    }

    Scaffold(
        topBar = { TopBarWithBackButton(stringRes(Res.string.cordn_backup_title), nav) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        if (runtime == null) {
            // Shown instead of the form when there is no runtime, so neither action can be
            // started.
            EmptyState(
                title = stringRes(Res.string.cordn_group_unavailable),
                modifier = Modifier.padding(padding),
                subtitle = stringRes(Res.string.cordn_group_unavailable_detail),
            )
            // Leaves only the Scaffold content lambda; the restore dialog below is still composed
            // if pendingRestore is set.
            return@Scaffold
        }

        // The Scaffold padding is applied before the scroll and the 16/12 dp padding after it, so
        // the inner padding scrolls along with the content.
        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                text = stringRes(Res.string.cordn_backup_explainer),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            SettingsSection(title = Res.string.cordn_backup_section_passphrase) {
                SettingsFormBlock {
                    // Editing the passphrase also clears any pending error, so a stale failure
                    // message is not shown again for new input.
                    OutlinedTextField(
                        value = passphrase,
                        onValueChange = {
                            passphrase = it
                            error = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringRes(Res.string.cordn_backup_section_passphrase)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                }
            }

            // Both buttons need a non-blank passphrase and no running job; for example, a
            // passphrase of three spaces keeps them disabled.
            val canRun = !busy && passphrase.isNotBlank()

            SettingsSection(title = Res.string.cordn_backup_section_export) {
                SettingsFormBlock {
                    Text(
                        stringRes(Res.string.cordn_backup_contents_title),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        stringRes(Res.string.cordn_backup_contents_body),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Here runtime is non-null because of the early return above, but runExport
                    // still checks it again.
                    Button(
                        onClick = { runExport(runtime) },
                        enabled = canRun,
                        modifier = Modifier.fillMaxWidth(),
                    ) { BusyLabel(busy, stringRes(Res.string.cordn_backup_export)) }
                }
            }

            SettingsSection(title = Res.string.cordn_backup_section_restore) {
                SettingsFormBlock {
                    Text(
                        text = stringRes(Res.string.cordn_backup_restore_body),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // This button only opens the file picker; the import itself starts from the
                    // dialog.
                    Button(
                        onClick = ::pickRestoreFile,
                        enabled = canRun,
                        modifier = Modifier.fillMaxWidth(),
                    ) { BusyLabel(busy, stringRes(Res.string.cordn_backup_restore)) }
                }
            }
        }
    }

    // Asks for confirmation before overwriting state with the picked backup file.
    pendingRestore?.let { bytes ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            confirmButton = {
                TextButton(onClick = { confirmRestore(bytes) }) {
                    // Confirming hands the bytes captured when the dialog was composed to
                    // confirmRestore, which closes the dialog before importing.
                    Text(stringRes(Res.string.cordn_backup_restore))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRestore = null }) {
                    // Cancelling drops the picked bytes, so restoring again requires picking a
                    // file again.
                    Text(stringRes(Res.string.cancel))
                }
            },
            title = { Text(stringRes(Res.string.cordn_backup_restore)) },
            text = { Text(stringRes(Res.string.cordn_backup_restore_body)) },
        )
    }
}
