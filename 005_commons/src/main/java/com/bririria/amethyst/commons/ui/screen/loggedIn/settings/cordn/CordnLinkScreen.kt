/*
 * Renders a settings screen where a Cordn link is typed, pasted or scanned, checked with
 * CordnLinkInspection.of, and its parsed details are shown. Five remembered states drive it: the
 * raw input, the latest inspection, a status message, an in-flight flag and whether the QR scanner
 * is open. Changing the input by typing clears the inspection and status, so results on screen
 * always belong to the text that produced them. When a valid inspection names a coordinator and
 * the account has a Cordn runtime, a join button launches sendCordnLinkRequest on the screen's
 * coroutine scope and passes it the status and in-flight states. LabelledValue and
 * LabelledCoordinator lay out each detail as a small caption over its value.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.cordn.CordnLinkInspection
import com.bririria.amethyst.commons.cordn.ui.CordnExposureCard
import com.bririria.amethyst.commons.cordn.ui.SettingsFormBlock
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cordn_link_clear
import com.bririria.amethyst.commons.resources.cordn_link_coordinator
import com.bririria.amethyst.commons.resources.cordn_link_explainer
import com.bririria.amethyst.commons.resources.cordn_link_group_id
import com.bririria.amethyst.commons.resources.cordn_link_input_label
import com.bririria.amethyst.commons.resources.cordn_link_inspect
import com.bririria.amethyst.commons.resources.cordn_link_invalid
import com.bririria.amethyst.commons.resources.cordn_link_join_button
import com.bririria.amethyst.commons.resources.cordn_link_no_coordinator
import com.bririria.amethyst.commons.resources.cordn_link_not_joinable
import com.bririria.amethyst.commons.resources.cordn_link_paste
import com.bririria.amethyst.commons.resources.cordn_link_relays
import com.bririria.amethyst.commons.resources.cordn_link_request_disclosure
import com.bririria.amethyst.commons.resources.cordn_link_request_failed
import com.bririria.amethyst.commons.resources.cordn_link_request_sent
import com.bririria.amethyst.commons.resources.cordn_link_scan
import com.bririria.amethyst.commons.resources.cordn_link_section_input
import com.bririria.amethyst.commons.resources.cordn_link_title
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.screen.loggedIn.qrcode.SimpleQrCodeScanner
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsSection
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Lets the user paste, scan and inspect a Cordn link, and, when the link names a
 * coordinator and the account has a Cordn runtime, request to join its group.
 */
@Composable
fun CordnLinkScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Holds the raw link text; it is inspected only when Inspect is pressed or a QR code is
    // scanned, not on every keystroke.
    val input = remember { mutableStateOf("") }
    // Null means nothing has been inspected yet, or the input changed since the last inspection;
    // the result area below then shows nothing.
    val inspection = remember { mutableStateOf<CordnLinkInspection?>(null) }
    // Holds the last join-request outcome as display text; null hides the status line.
    val requestState = remember { mutableStateOf<String?>(null) }
    // True while a join request is in flight and disables the join button, so repeated taps cannot
    // start overlapping requests.
    val requesting = remember { mutableStateOf(false) }
    // Read on each recomposition; when it is null the join button and its status are not offered
    // at all.
    val runtime = accountViewModel.account.cordnRuntime
    val scope = rememberCoroutineScope()
    // Both outcome strings are resolved here, during composition, so the launched coroutine
    // receives plain strings rather than resource lookups.
    val requestFailed = stringRes(Res.string.cordn_link_request_failed)
    // Doubles as a marker: the status line compares against this exact text to decide between
    // neutral and error colouring.
    val asked = stringRes(Res.string.cordn_link_request_sent)
    val scanning = remember { mutableStateOf(false) }
    val clipboard = LocalClipboard.current

    Scaffold(
        topBar = {
            TopBarWithBackButton(stringRes(Res.string.cordn_link_title), nav)
        },
    ) { padding ->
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
                stringResource(Res.string.cordn_link_explainer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            SettingsSection(Res.string.cordn_link_section_input) {
                SettingsFormBlock {
                    // Every edit drops the previous inspection and status, because they described
                    // text that no longer exists.
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = {
                            input.value = it
                            inspection.value = null
                            requestState.value = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringRes(Res.string.cordn_link_input_label)) },
                        singleLine = false,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Disabled for blank input, so text that is only whitespace, such as three
                        // spaces, cannot be inspected.
                        Button(
                            onClick = { inspection.value = CordnLinkInspection.of(input.value) },
                            enabled = input.value.isNotBlank(),
                        ) { Text(stringRes(Res.string.cordn_link_inspect)) }

                        // Pastes a copied link into the box.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // Runs inside the coroutine, and the status is reset only
                                    // after pasteFromClipboard returns, so the two updates happen
                                    // in that order.
                                    pasteFromClipboard(clipboard, input, inspection)
                                    requestState.value = null
                                }
                            },
                        ) { Text(stringRes(Res.string.cordn_link_paste)) }

                        // Scans a link from a QR code.
                        OutlinedButton(onClick = { scanning.value = true }) {
                            Text(stringRes(Res.string.cordn_link_scan))
                        }

                        // Clears the entered link.
                        if (input.value.isNotEmpty()) {
                            // Shown whenever the text is non-empty, including whitespace-only
                            // text. It resets the input and the inspection but leaves requestState
                            // as it is.
                            OutlinedButton(
                                onClick = {
                                    input.value = ""
                                    inspection.value = null
                                },
                            ) { Text(stringRes(Res.string.cordn_link_clear)) }
                        }
                    }
                }
            }

            // The scanner stays composed only while this flag is true. Its callback clears the
            // flag first, so the scanner closes whatever the outcome.
            if (scanning.value) {
                SimpleQrCodeScanner { scannedText ->
                    scanning.value = false
                    // A null or empty scan leaves the current input and inspection untouched.
                    if (!scannedText.isNullOrEmpty()) {
                        // Unlike typed text, a scanned link is inspected at once and replaces
                        // whatever was in the box.
                        input.value = scannedText
                        inspection.value = CordnLinkInspection.of(scannedText)
                        requestState.value = null
                    }
                }
            }

            // The smart-cast val lets each branch read the fields of its own inspection subtype.
            when (val result = inspection.value) {
                null -> Unit
                is CordnLinkInspection.Invalid ->
                    Text(
                        stringResource(Res.string.cordn_link_invalid, result.reason),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                is CordnLinkInspection.Valid -> {
                    // The group id is always shown for a valid link, even when no coordinator is
                    // named.
                    LabelledValue(stringResource(Res.string.cordn_link_group_id), result.ref.gid)
                    // Coordinator identity and relays appear only when the link carries a
                    // coordinator.
                    result.coordinator?.let { coordinator ->
                        LabelledCoordinator(
                            stringResource(Res.string.cordn_link_coordinator),
                            coordinator.pubKey,
                            coordinator.label,
                            accountViewModel,
                            nav,
                        )
                        // Relay URLs are joined with newlines, so a link with two relays shows
                        // them on two separate lines.
                        LabelledValue(
                            stringResource(Res.string.cordn_link_relays),
                            coordinator.relays.joinToString("\n") { it.url },
                        )
                    }
                    // The exposure card is drawn only when the inspection produced exposure
                    // details.
                    result.exposure?.let { CordnExposureCard(it) }
                    // Shown for any valid link whose isFollowable is false, whether or not a
                    // coordinator was named.
                    if (!result.isFollowable) {
                        Text(
                            stringResource(Res.string.cordn_link_no_coordinator),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Shown for every valid link, independent of the coordinator and runtime
                    // checks.
                    Text(
                        stringResource(Res.string.cordn_link_not_joinable),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Sends a join request to the coordinator; only offered when the
                    // link names a coordinator and the account has a Cordn runtime.
                    val coordinator = result.coordinator
                    // Both must be non-null, because the request needs the runtime to send and the
                    // coordinator to address.
                    if (coordinator != null && runtime != null) {
                        Button(
                            onClick = {
                                requesting.value = true
                                requestState.value = null
                                scope.launch {
                                    // requestState and requesting are handed over, so the outcome
                                    // text and any re-enabling of the button are set by this
                                    // function rather than here.
                                    sendCordnLinkRequest(
                                        runtime = runtime,
                                        group = coordinator,
                                        valid = result,
                                        asked = asked,
                                        requestFailed = requestFailed,
                                        requestState = requestState,
                                        requesting = requesting,
                                    )
                                }
                            },
                            enabled = !requesting.value,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringRes(Res.string.cordn_link_join_button)) }
                        // Explains what the join request discloses.
                        Text(
                            stringRes(Res.string.cordn_link_request_disclosure),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The status is drawn only inside this branch, so it disappears whenever
                        // the inspection is cleared or the link becomes invalid.
                        requestState.value?.let { status ->
                            Text(
                                status,
                                color =
                                    if (status == asked) {
                                        // A status equal to the sent message is treated as success
                                        // and uses the neutral colour.
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    } else {
                                        // Any other status text, such as the failure message, is
                                        // drawn in the error colour.
                                        MaterialTheme.colorScheme.error
                                    },
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Shows the coordinator's identity under a label. */
@Composable
private fun LabelledCoordinator(
    label: String,
    pubKey: String,
    coordinatorLabel: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The caption sits directly above the identity row, matching the layout used by LabelledValue.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // The trailing lambda passes an arrow icon into the identity row.
        CoordinatorIdentityRow(
            pubKey = pubKey,
            label = coordinatorLabel,
            accountViewModel = accountViewModel,
            nav = nav,
            modifier = Modifier.padding(top = 2.dp),
        ) {
            // Decorative only, so it has no content description for accessibility services.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }
}

/**
 * Shows a caption over a copyable value, used for the group id and the relay list.
 */
@Composable
private fun LabelledValue(
    label: String,
    value: String,
) {
    // Fills the width, so long values such as multi-line relay lists wrap rather than overflow.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // Selectable so the value can be copied.
        SelectionContainer {
            // Uses bodySmall styling, which keeps long identifiers compact beneath their caption.
            Text(value, style = MaterialTheme.typography.bodySmall)
        }
    }
}
