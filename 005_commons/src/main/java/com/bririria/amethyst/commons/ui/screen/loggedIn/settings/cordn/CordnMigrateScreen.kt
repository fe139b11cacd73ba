/*
 * Compose screen for moving CORDN groups between devices with a handoff code. CordnMigrateScreen
 * reads the account's cordnRuntime and observes its handoff.handedOff flow. It then shows either
 * the handed-off card with a cancel button or two sections: one exports a code, the other imports
 * one. SendSide and ReceiveSide each keep their own remembered busy, error and result state. Each
 * click sets busy before launching work in a composition-bound coroutine, and the state holders
 * are passed along to that work.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.cordn.ui.BusyLabel
import com.bririria.amethyst.commons.cordn.ui.SettingsFormBlock
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cordn_group_unavailable
import com.bririria.amethyst.commons.resources.cordn_group_unavailable_detail
import com.bririria.amethyst.commons.resources.cordn_migrate_cancel_desc
import com.bririria.amethyst.commons.resources.cordn_migrate_cancel_handoff
import com.bririria.amethyst.commons.resources.cordn_migrate_code_label
import com.bririria.amethyst.commons.resources.cordn_migrate_code_note
import com.bririria.amethyst.commons.resources.cordn_migrate_done
import com.bririria.amethyst.commons.resources.cordn_migrate_done_body
import com.bririria.amethyst.commons.resources.cordn_migrate_done_title
import com.bririria.amethyst.commons.resources.cordn_migrate_explainer
import com.bririria.amethyst.commons.resources.cordn_migrate_export
import com.bririria.amethyst.commons.resources.cordn_migrate_exporting
import com.bririria.amethyst.commons.resources.cordn_migrate_import
import com.bririria.amethyst.commons.resources.cordn_migrate_importing
import com.bririria.amethyst.commons.resources.cordn_migrate_no_groups
import com.bririria.amethyst.commons.resources.cordn_migrate_no_server
import com.bririria.amethyst.commons.resources.cordn_migrate_receive
import com.bririria.amethyst.commons.resources.cordn_migrate_replaces_warning
import com.bririria.amethyst.commons.resources.cordn_migrate_scan
import com.bririria.amethyst.commons.resources.cordn_migrate_scan_this
import com.bririria.amethyst.commons.resources.cordn_migrate_section_receive
import com.bririria.amethyst.commons.resources.cordn_migrate_section_send
import com.bririria.amethyst.commons.resources.cordn_migrate_send_desc
import com.bririria.amethyst.commons.resources.cordn_migrate_sign_in_first
import com.bririria.amethyst.commons.resources.cordn_migrate_title
import com.bririria.amethyst.commons.resources.cordn_migrate_unavailable
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.platform.LocalAppServices
import com.bririria.amethyst.commons.ui.screen.loggedIn.qrcode.QrCodeDrawer
import com.bririria.amethyst.commons.ui.screen.loggedIn.qrcode.SimpleQrCodeScanner
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsSection
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cordn.appMultiDevice.CordnHandoffCode
import kotlinx.coroutines.launch

/** Moves CORDN groups to another device through a handoff code shown as QR or text. */
@Composable
fun CordnMigrateScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // cordnRuntime can be null. In that case the scaffold shows only an empty state and none of
    // the migration controls.
    val runtime = accountViewModel.account.cordnRuntime
    Scaffold(topBar = { TopBarWithBackButton(stringRes(Res.string.cordn_migrate_title), nav) }) { pad ->
        if (runtime == null) {
            EmptyState(
                stringRes(Res.string.cordn_group_unavailable),
                Modifier.padding(pad),
                stringRes(Res.string.cordn_group_unavailable_detail),
            )
            // This leaves only the content lambda, so nothing below runs without a runtime, and
            // runtime is smart-cast to non-null from here on.
            return@Scaffold
        }
        // The value is collected with lifecycle awareness. Each change of handedOff recomposes the
        // column and swaps between the two branches below.
        val handedOff by runtime.handoff.handedOff.collectAsStateWithLifecycle()
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // After a handoff, the send and receive sections are hidden and the only action left
            // is cancelling.
            if (handedOff) {
                HandedOff(runtime)
            } else {
                Text(
                    stringRes(Res.string.cordn_migrate_explainer),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                SettingsSection(Res.string.cordn_migrate_section_send, false) { SettingsFormBlock { SendSide(runtime, accountViewModel) } }
                SettingsSection(Res.string.cordn_migrate_section_receive, false) { SettingsFormBlock { ReceiveSide(runtime, accountViewModel) } }
            }
        }
    }
}

/** Shown once this device has handed its groups off. */
@Composable
private fun HandedOff(runtime: CordnRuntime) {
    // This scope belongs to the composition, so leaving the screen cancels a CancelHandOff that is
    // still running.
    val scope = rememberCoroutineScope()
    // busy lives across recompositions but is reset when the composable leaves composition. This
    // composable only ever sets it to true; it is handed to CancelHandOff along with the runtime.
    val busy = remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringRes(Res.string.cordn_migrate_done_title), style = MaterialTheme.typography.titleSmall)
            Text(stringRes(Res.string.cordn_migrate_done_body), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    Text(
        stringRes(Res.string.cordn_migrate_cancel_desc),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
    // busy is set before launching, so the button disables within the same click and a second tap
    // cannot start a parallel cancel.
    OutlinedButton(
        onClick = { busy.value = true; scope.launch { CancelHandOff(runtime, busy) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) { Text(stringRes(Res.string.cordn_migrate_cancel_handoff)) }
}

/**
 * Export side of the screen. It shows guidance, then the resulting code as a QR image and as
 * selectable text. The code stays in remembered state, so after a successful export the button
 * stays disabled until this section leaves composition.
 */
@Composable
private fun SendSide(
    runtime: CordnRuntime,
    accountViewModel: AccountViewModel,
) {
    val scope = rememberCoroutineScope()
    val appServices = LocalAppServices.current
    val code = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // These messages are resolved during composition and handed to the launched work as ready
    // text, together with the state holders it may fill.
    val noServer = stringRes(Res.string.cordn_migrate_no_server)
    val noGroups = stringRes(Res.string.cordn_migrate_no_groups)
    val signInFirst = stringRes(Res.string.cordn_migrate_sign_in_first)
    Text(signInFirst, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringRes(Res.string.cordn_migrate_send_desc), style = MaterialTheme.typography.bodySmall)
        }
    }
    // This block appears only once code holds a value. With the code still null, only the
    // guidance, any error and the button are shown.
    code.value?.let { qr ->
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringRes(Res.string.cordn_migrate_scan_this), style = MaterialTheme.typography.titleSmall)
            QrCodeDrawer(qr, modifier = Modifier.size(260.dp))
            // SelectionContainer makes the raw code text copyable as an alternative to scanning
            // the QR image.
            SelectionContainer { Text(qr, style = MaterialTheme.typography.labelSmall) }
            Text(
                stringRes(Res.string.cordn_migrate_code_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    // The error is cleared on every new export click, so a message from an earlier attempt
    // disappears when a retry starts.
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
    Button(
        onClick = {
            busy.value = true
            error.value = null
            scope.launch {
                // The state holders are passed to SendMigration as they are; this composable does
                // not reset busy itself.
                SendMigration(accountViewModel, noServer, runtime, noGroups, appServices, error, code, busy)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && code.value == null,
    ) {
        BusyLabel(busy.value, stringRes(if (busy.value) Res.string.cordn_migrate_exporting else Res.string.cordn_migrate_export))
    }
}

/**
 * Import side of the screen. A code comes from the scanner or the text field, and it is decoded
 * locally before any background work starts, so a malformed code never launches a coroutine.
 */
@Composable
private fun ReceiveSide(
    runtime: CordnRuntime,
    accountViewModel: AccountViewModel,
) {
    val scope = rememberCoroutineScope()
    val appServices = LocalAppServices.current
    // The scanner writes into this same value, so a scanned code shows up in the text field and
    // can be edited before importing.
    val typed = remember { mutableStateOf("") }
    val scanning = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the count for the plural success message; null hides that message.
    val done = remember { mutableStateOf<Int?>(null) }
    val badCode = stringRes(Res.string.cordn_migrate_unavailable)
    Text(stringRes(Res.string.cordn_migrate_receive), style = MaterialTheme.typography.titleSmall)
    Text(
        stringRes(Res.string.cordn_migrate_replaces_warning),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // The scanner is shown only while scanning is true. Any callback closes it, and a null result
    // leaves the typed text unchanged.
    if (scanning.value) {
        SimpleQrCodeScanner(onScan = { found: String? ->
            scanning.value = false
            found?.let { typed.value = it }
        })
    }
    OutlinedButton(
        onClick = { scanning.value = true },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringRes(Res.string.cordn_migrate_scan)) }

    // Each edit clears the error, so a stale "unavailable" message does not remain beside a
    // changed code.
    OutlinedTextField(
        value = typed.value,
        onValueChange = {
            typed.value = it
            error.value = null
        },
        label = { Text(stringRes(Res.string.cordn_migrate_code_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )

    // The count is passed twice: once to choose the plural form and once as the format argument.
    // For example, done = 3 selects the plural form for 3 and inserts 3 into that text.
    done.value?.let { Text(pluralStringRes(Res.plurals.cordn_migrate_done, it, it), style = MaterialTheme.typography.bodyMedium) }
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }

    Button(
        onClick = {
            val payload = CordnHandoffCode.decodeOrNull(typed.value.trim())
            if (payload == null) {
                // On a decode failure, only the error is set. busy stays false, so the user can
                // correct the text and try again.
                error.value = badCode
            } else {
                // busy is raised before launching, which disables the import button for the whole
                // run of ReceiveMigration.
                busy.value = true
                error.value = null
                scope.launch {
                    // The decoded payload, not the raw text, goes to ReceiveMigration. The typed,
                    // done, error and busy holders are passed along too.
                    ReceiveMigration(accountViewModel, appServices, payload, runtime, done, typed, error, busy)
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && typed.value.isNotBlank(),
    ) {
        // The label switches to the importing text while busy. BusyLabel also receives the flag,
        // so it can render the busy state.
        BusyLabel(busy.value, stringRes(if (busy.value) Res.string.cordn_migrate_importing else Res.string.cordn_migrate_import))
    }
}
