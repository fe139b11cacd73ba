/*
 * Lets the user enter a group link by typing, pasting or scanning a QR code, then inspects it with
 * CordnLinkInspection and renders the result. The screen's state lives in remembered holders: the
 * link text, the inspection result, the request outcome text, a busy flag and a scanner flag. Each
 * way of supplying a link writes the text and then sets or clears the inspection. Typing, pasting
 * and scanning also clear the request outcome. A Valid result shows the group id, coordinator,
 * relays, exposure and notes, plus a request button that hands the runtime, coordinator, labels
 * and the outcome and busy holders to sendCordnLinkRequest in a coroutine.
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
import androidx.compose.material3.Button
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
import com.bririria.amethyst.commons.cordn.ui.CordnExposureCard
import com.bririria.amethyst.commons.cordn.ui.SettingsFormBlock
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cordn_clear
import com.bririria.amethyst.commons.resources.cordn_link_coordinator
import com.bririria.amethyst.commons.resources.cordn_link_explainer
import com.bririria.amethyst.commons.resources.cordn_link_group_id
import com.bririria.amethyst.commons.resources.cordn_link_input_label
import com.bririria.amethyst.commons.resources.cordn_link_invalid
import com.bririria.amethyst.commons.resources.cordn_link_look_up
import com.bririria.amethyst.commons.resources.cordn_link_no_coordinator
import com.bririria.amethyst.commons.resources.cordn_link_not_joinable
import com.bririria.amethyst.commons.resources.cordn_link_relays
import com.bririria.amethyst.commons.resources.cordn_link_request_button
import com.bririria.amethyst.commons.resources.cordn_link_request_disclosure
import com.bririria.amethyst.commons.resources.cordn_link_request_failed
import com.bririria.amethyst.commons.resources.cordn_link_request_sent
import com.bririria.amethyst.commons.resources.cordn_link_section_input
import com.bririria.amethyst.commons.resources.cordn_link_title
import com.bririria.amethyst.commons.resources.cordn_paste
import com.bririria.amethyst.commons.resources.scan_qr
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.screen.loggedIn.qrcode.SimpleQrCodeScanner
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsSection
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.cordn.client.CordnLinkInspection
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Join by link / QR.
 *
 * Takes a CORDN group link (typed, pasted or scanned), inspects it and
 * shows what it points at: the group id, the coordinator identity and
 * its relays, the group's exposure, and an opt-in request to the
 * coordinator.
 */
@Composable
fun CordnLinkScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
    initialLink: String? = null,
) {
    // A deep link lands here fully resolved; only a copied link still
    // needs the paste round-trip.
    val link = remember { mutableStateOf(initialLink ?: "") }
    // remember has no key, so the link is inspected only on first composition. A different
    // initialLink passed on a later recomposition is not re-inspected.
    val inspection = remember { mutableStateOf(initialLink?.let(CordnLinkInspection::of)) }
    // Null means no outcome is shown. Otherwise it holds the text to display, which is compared to
    // requestSentLabel below to pick its colour.
    val requestState = remember { mutableStateOf<String?>(null) }
    // Set to true here on click and otherwise handed only to sendCordnLinkRequest; this screen
    // never sets it back to false itself.
    val busy = remember { mutableStateOf(false) }
    // May be null; the request button and its disclosure are composed only when both this and a
    // coordinator are present.
    val runtime = accountViewModel.account.cordnRuntime
    val scope = rememberCoroutineScope()
    // Both labels are resolved during composition so the coroutine, which cannot call composable
    // functions, works with plain strings. The sent label also serves as the equality key that
    // picks the outcome colour.
    val requestErrorLabel = stringRes(Res.string.cordn_link_request_failed)
    val requestSentLabel = stringRes(Res.string.cordn_link_request_sent)
    val scannerOpen = remember { mutableStateOf(false) }
    // Captured during composition because it is used later inside a launched coroutine, where
    // composition locals cannot be read.
    val clipboard = LocalClipboard.current

    // The scaffold padding is applied before fillMaxSize and scrolling so content clears the top
    // bar. The inner padding adds margins inside the scrolled area.
    Scaffold(
        topBar = { TopBarWithBackButton(stringRes(Res.string.cordn_link_title), nav) },
    ) { pad ->
        Column(
            modifier =
                Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                text = stringResource(Res.string.cordn_link_explainer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            SettingsSection(Res.string.cordn_link_section_input) {
                SettingsFormBlock {
                    // Multi-line, so a long pasted link wraps instead of scrolling horizontally.
                    OutlinedTextField(
                        value = link.value,
                        onValueChange = {
                            link.value = it
                            // A previous resolve and any outcome shown
                            // were for the old link - clearing the field
                            // must not leave stale materials on screen.
                            inspection.value = null
                            requestState.value = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(text = stringResource(Res.string.cordn_link_input_label)) },
                        singleLine = false,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Inspects the current text synchronously on click. It is disabled for
                        // blank text, so a field holding only spaces cannot be looked up.
                        Button(
                            onClick = { inspection.value = CordnLinkInspection.of(link.value) },
                            enabled = link.value.isNotBlank(),
                        ) { Text(text = stringResource(Res.string.cordn_link_look_up)) }
                        // Pasting runs in a coroutine because clipboard reads on LocalClipboard
                        // suspend.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // Receives the link and inspection holders so it can update
                                    // both from the clipboard contents.
                                    pasteCordnLink(clipboard, link, inspection)
                                    // Cleared only after the paste call returns, so an earlier
                                    // outcome stays visible until then.
                                    requestState.value = null
                                }
                            },
                        ) { Text(text = stringResource(Res.string.cordn_paste)) }
                        // Only raises the flag; the scanner itself is composed further down while
                        // the flag is true.
                        OutlinedButton(onClick = { scannerOpen.value = true }) {
                            Text(text = stringResource(Res.string.scan_qr))
                        }
                        // Shown for any non-empty text, including whitespace only. It resets link
                        // and inspection but not requestState. The outcome text is drawn only
                        // inside the Valid branch, so nulling the inspection hides it.
                        if (link.value.isNotEmpty()) {
                            OutlinedButton(
                                onClick = {
                                    link.value = ""
                                    inspection.value = null
                                },
                            ) { Text(text = stringResource(Res.string.cordn_clear)) }
                        }
                    }
                }
            }

            // The scanner is composed inline in the column rather than as a separate screen.
            if (scannerOpen.value) {
                // The callback closes the scanner for every result, including a null or empty
                // code.
                SimpleQrCodeScanner { code ->
                    scannerOpen.value = false
                    // Only a non-empty code replaces the link; otherwise the previous text and
                    // inspection stay as they were.
                    if (!code.isNullOrEmpty()) {
                        link.value = code
                        inspection.value = CordnLinkInspection.of(code)
                        requestState.value = null
                    }
                }
            }

            // Null, from no input yet or from edits since the last inspection, renders nothing
            // here.
            when (val result = inspection.value) {
                null -> Unit
                is CordnLinkInspection.Invalid -> {
                    // The inspection's reason string is formatted into the localized message.
                    Text(
                        text = stringResource(Res.string.cordn_link_invalid, result.reason),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                is CordnLinkInspection.Valid -> {
                    // The group id is shown first and made selectable, so it can be copied.
                    LabelledValue(stringResource(Res.string.cordn_link_group_id), result.ref.gid)

                    // Copied into a local val so the null check smart-casts it for the request
                    // lambda below.
                    val coordinator = result.coordinator
                    if (coordinator != null) {
                        LabelledCoordinator(
                            label = stringResource(Res.string.cordn_link_coordinator),
                            pubKey = coordinator.pubKey,
                            coordinatorLabel = coordinator.label,
                            accountViewModel = accountViewModel,
                            nav = nav,
                        )
                        // One relay URL per line; a coordinator with two relays yields two lines,
                        // and an empty list yields an empty value under the label.
                        LabelledValue(
                            label = stringResource(Res.string.cordn_link_relays),
                            value = coordinator.relays.joinToString("\n") { it.url },
                        )
                    }

                    val exposure = result.exposure
                    if (exposure != null) {
                        // The exposure card is composed only when the inspection carries exposure
                        // data.
                        CordnExposureCard(exposure)
                    }

                    // A note is shown whenever the link cannot be followed, whether or not a
                    // coordinator was found.
                    if (!result.isFollowable) {
                        Text(
                            text = stringResource(Res.string.cordn_link_no_coordinator),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // Shown for every Valid result, ahead of the opt-in request.
                    Text(
                        text = stringResource(Res.string.cordn_link_not_joinable),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The request needs both a coordinator to address and a runtime to send
                    // through.
                    if (coordinator != null && runtime != null) {
                        // busy and the cleared outcome are set synchronously before launching. The
                        // button is disabled once the screen recomposes with busy true.
                        Button(
                            onClick = {
                                busy.value = true
                                requestState.value = null
                                scope.launch {
                                    // result is the Valid value captured when this branch was
                                    // composed, so the request targets the link that is on screen.
                                    sendCordnLinkRequest(
                                        runtime = runtime,
                                        coordinator = coordinator,
                                        valid = result,
                                        requestSentLabel = requestSentLabel,
                                        requestErrorLabel = requestErrorLabel,
                                        requestState = requestState,
                                        busy = busy,
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                        ) { Text(text = stringResource(Res.string.cordn_link_request_button)) }
                        // The disclosure sits directly under the request button and is shown
                        // whether or not a request has been made.
                        Text(
                            text = stringRes(Res.string.cordn_link_request_disclosure),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Only text exactly equal to the sent label uses the neutral colour; any
                        // other outcome string is drawn in the error colour.
                        requestState.value?.let { outcome ->
                            Text(
                                text = outcome,
                                color =
                                    if (outcome ==
                                        requestSentLabel
                                    ) {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    } else {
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

/**
 * One labelled coordinator: the resolved identity row under a section
 * label.
 */
@Composable
private fun LabelledCoordinator(
    label: String,
    pubKey: String,
    coordinatorLabel: String?,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The section label sits above the coordinator identity row.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // The trailing lambda is empty, so nothing is added after the row's own content.
        CoordinatorIdentityRow(
            coordinatorPubKey = pubKey,
            label = coordinatorLabel,
            accountViewModel = accountViewModel,
            nav = nav,
            modifier = Modifier.padding(top = 2.dp),
        ) {}
    }
}

/**
 * Shows a small label above a value.
 */
@Composable
private fun LabelledValue(
    label: String,
    value: String,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // Wrapped in a selection container so ids and relay URLs can be selected and copied.
        SelectionContainer {
            Text(text = value, style = MaterialTheme.typography.bodySmall)
        }
    }
}
