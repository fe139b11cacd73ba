/*
 * Renders a Compose form for creating or editing a calendar collection, backed by a
 * NewCalendarCollectionViewModel that holds the title, description, offered appointments and
 * selected addresses. The screen reads and writes that state directly, so typing or toggling a row
 * updates the view model and recomposes the form. Saving and deleting both go through
 * accountViewModel.launchSigner, and the screen pops back only through the callbacks those signer
 * runners are given. The view model must be initialised with the account and optional edit d-tag
 * before its state is read.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars.create

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.calendars.create.NewCalendarCollectionViewModel
import com.bririria.amethyst.commons.calendars.create.OwnedAppointmentSummary
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.calendar_all_day
import com.bririria.amethyst.commons.resources.calendar_collection_delete
import com.bririria.amethyst.commons.resources.calendar_collection_delete_body
import com.bririria.amethyst.commons.resources.calendar_collection_delete_confirm
import com.bririria.amethyst.commons.resources.calendar_collection_delete_title
import com.bririria.amethyst.commons.resources.calendar_collection_description
import com.bririria.amethyst.commons.resources.calendar_collection_events_section
import com.bririria.amethyst.commons.resources.calendar_collection_invalid
import com.bririria.amethyst.commons.resources.calendar_collection_no_events_yet
import com.bririria.amethyst.commons.resources.calendar_collection_title
import com.bririria.amethyst.commons.resources.calendar_untitled
import com.bririria.amethyst.commons.resources.cancel
import com.bririria.amethyst.commons.resources.edit_calendar_collection
import com.bririria.amethyst.commons.resources.new_calendar_collection
import com.bririria.amethyst.commons.ui.components.rememberViewModel
import com.bririria.amethyst.commons.ui.insets.imePaddingSafe
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.SavingTopBar
import com.bririria.amethyst.commons.ui.screen.loggedIn.calendars.formatLongDate
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * Editor for a Calendar Collection. Lists the user's Appointments so the
 * collection can reference them; an existing collection can also be deleted.
 */
@Composable
fun NewCalendarCollectionScreen(
    nav: INav,
    accountViewModel: AccountViewModel,
    editDTag: String? = null,
) {
    // The factory takes no arguments; the account and the collection to edit are passed in
    // afterwards through init.
    val vm: NewCalendarCollectionViewModel =
        rememberViewModel {
            NewCalendarCollectionViewModel()
        }
    // This call sits in the composable body, so it runs on every recomposition of the screen, not
    // only the first.
    vm.init(accountViewModel.account, editDTag)

    // The top bar title follows editDTag alone: null picks the new-collection string, and any
    // non-null value, even an empty one, picks the edit string.
    Scaffold(
        topBar = {
            SavingTopBar(
                if (editDTag == null) {
                    Res.string.new_calendar_collection
                } else {
                    Res.string.edit_calendar_collection
                },
                onCancel = { nav.popBack() },
                onPost = {
                    accountViewModel.launchSigner {
                        // Signing runs through the account's signer. The screen stays open
                        // until publish succeeds, then pops back.
                        NewCalendarCollectionLaunchSigner(accountViewModel, vm, nav)()
                    }
                },
            )
        },
    ) { pad ->
        Column(
            modifier =
                Modifier
                    .padding(
                        start = 16.dp,
                        end = 16.dp,
                        top = pad.calculateTopPadding(),
                        bottom = pad.calculateBottomPadding(),
                    ).consumeWindowInsets(pad)
                    .imePaddingSafe()
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title field is flagged as an error whenever the view model reports the form
            // invalid, and the error text below uses the same check.
            OutlinedTextField(
                value = vm.title.value,
                onValueChange = { vm.title.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringRes(Res.string.calendar_collection_title)) },
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                    ),
                isError = !vm.isValid(),
                singleLine = true,
            )
            // The description has no validation of its own and shows at least four lines, growing
            // with its content.
            OutlinedTextField(
                value = vm.description.value,
                onValueChange = { vm.description.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringRes(Res.string.calendar_collection_description)) },
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                    ),
                minLines = 4,
            )
            // isValid is read here a second time in the same pass, so the flagged field and this
            // message appear and disappear together.
            if (!vm.isValid()) {
                Text(
                    text = stringRes(Res.string.calendar_collection_invalid),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The picker follows the text fields and adds its header, then either a placeholder or
            // one row per appointment.
            AppointmentPickerSection(vm)

            // The delete option depends on the view model's own editing flag, not on editDTag, so
            // it shows only once the view model considers itself editing.
            if (vm.isEditing()) {
                DeleteCalendarRow(
                    vm = vm,
                    onDeleted = { nav.popBack() },
                    accountViewModel = accountViewModel,
                )
            }
        }
    }
}

/**
 * Shows a destructive delete button that opens a confirmation dialog; only the dialog's confirm
 * action reaches the signer.
 */
@Composable
private fun DeleteCalendarRow(
    vm: NewCalendarCollectionViewModel,
    onDeleted: () -> Unit,
    accountViewModel: AccountViewModel,
) {
    // rememberSaveable keeps the open dialog across configuration changes, so rotating the device
    // does not silently dismiss a pending confirmation.
    var confirming by rememberSaveable { mutableStateOf(false) }
    OutlinedButton(
        onClick = { confirming = true },
        modifier = Modifier.fillMaxWidth(),
        colors =
            ButtonDefaults.outlinedButtonColors(
                contentColor = androidx.compose.material3.MaterialTheme.colorScheme.error,
            ),
    ) {
        Text(stringRes(Res.string.calendar_collection_delete))
    }
    if (confirming) {
        // Dismissing by tapping outside, pressing back or choosing cancel all clear the same flag,
        // which closes the dialog without deleting.
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = false
                        accountViewModel.launchSigner {
                            // The dialog is closed before signing starts; onDeleted, which pops
                            // the screen, is handed to the runner, which decides when it is
                            // called.
                            DeleteCalendarRowLaunchSigner(accountViewModel, vm, onDeleted)()
                        }
                    },
                ) {
                    Text(
                        stringRes(Res.string.calendar_collection_delete_confirm),
                        color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) {
                    Text(stringRes(Res.string.cancel))
                }
            },
            title = { Text(stringRes(Res.string.calendar_collection_delete_title)) },
            text = { Text(stringRes(Res.string.calendar_collection_delete_body)) },
        )
    }
}

/**
 * Lists appointments the collection can reference, with a header carrying the current selection
 * count.
 */
@Composable
private fun AppointmentPickerSection(vm: NewCalendarCollectionViewModel) {
    // Delegated read of the view model's state, so this section recomposes when the list of
    // offered appointments changes.
    val available by vm.availableAppointments
    // The count comes from selectedAddresses, which can include addresses not present in the
    // offered list.
    val selectedCount = vm.selectedAddresses.size
    Text(
        text = stringRes(Res.string.calendar_collection_events_section, selectedCount),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp),
    )
    // With nothing to offer, only the placeholder is shown and the early return skips the row
    // loop.
    if (available.isEmpty()) {
        Text(
            text = stringRes(Res.string.calendar_collection_no_events_yet),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 8.dp),
        )
        return
    }
    // Rows are matched to the selection by address, so the address is the identity both for the
    // checkbox state and for toggle.
    available.forEach { summary ->
        AppointmentPickerRow(
            summary = summary,
            isSelected = vm.selectedAddresses.contains(summary.address),
            onToggle = { vm.toggle(summary.address) },
        )
        // A divider follows every row, including the last.
        HorizontalDivider()
    }
}

/**
 * One selectable appointment row whose checkbox state comes from the caller, not from state kept
 * in the row.
 */
@Composable
private fun AppointmentPickerRow(
    summary: OwnedAppointmentSummary,
    isSelected: Boolean,
    onToggle: () -> Unit,
) {
    val allDayLabel = stringRes(Res.string.calendar_all_day)
    // The label is cached and recomputed only when the address, start time, all-day flag or
    // localized all-day text changes.
    val whenLabel =
        remember(summary.address, summary.startSeconds, summary.isAllDay, allDayLabel) {
            // All-day wins over a start time, so isAllDay true with startSeconds 1700000000 still
            // shows the all-day label; a null start on a timed entry shows a dash.
            if (summary.isAllDay) allDayLabel else summary.startSeconds?.let(::formatLongDate) ?: "—"
        }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox ignores the value it is given and only calls onToggle, so the view model's
        // selection stays the single source of the checked state, the same as a tap on the row.
        Checkbox(checked = isSelected, onCheckedChange = { onToggle() })
        Column(
            modifier = Modifier.padding(start = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ifBlank treats whitespace-only titles such as "  " as missing and shows the untitled
            // string; long titles are cut to one line with an ellipsis.
            Text(
                text =
                    summary.title.ifBlank {
                        stringRes(Res.string.calendar_untitled)
                    },
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = whenLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
