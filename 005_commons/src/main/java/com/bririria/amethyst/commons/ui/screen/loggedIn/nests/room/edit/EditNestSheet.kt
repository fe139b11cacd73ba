/*
 * Renders an edit form for a meeting-space event inside a modal bottom sheet and forwards every
 * edit, save and close request to an EditNestViewModel. The view model owns the form: each
 * keystroke goes through one of its setters, and the sheet redraws from the state flow it exposes.
 * Save and close-room are suspending calls started on a composition-scoped coroutine, and the
 * sheet dismisses itself only when that call returns true. Close-room goes through a local
 * confirmation dialog first, and the publishing flag in the state disables the buttons that would
 * start or abandon an operation mid-flight.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.nests.room.edit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.nest_edit_cancel
import com.bririria.amethyst.commons.resources.nest_edit_close_confirm_body
import com.bririria.amethyst.commons.resources.nest_edit_close_confirm_title
import com.bririria.amethyst.commons.resources.nest_edit_close_room
import com.bririria.amethyst.commons.resources.nest_edit_endpoint_label
import com.bririria.amethyst.commons.resources.nest_edit_image_label
import com.bririria.amethyst.commons.resources.nest_edit_name_label
import com.bririria.amethyst.commons.resources.nest_edit_save
import com.bririria.amethyst.commons.resources.nest_edit_service_label
import com.bririria.amethyst.commons.resources.nest_edit_summary_label
import com.bririria.amethyst.commons.resources.nest_edit_title
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.rememberModalSheetState
import com.bririria.amethyst.commons.ui.components.rememberViewModel
import com.bririria.amethyst.commons.ui.insets.imePaddingSafe
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip53LiveActivities.meetingSpaces.MeetingSpaceEvent

/**
 * Bottom sheet for editing a meeting space (nest).
 *
 *  - Owns an [EditNestViewModel] keyed by the event's d-tag, bound to the
 *    event through a `LaunchedEffect` that pre-fills the form.
 *  - Text inputs for name, summary, service URL, endpoint URL and image.
 *  - Save publishes through `viewModel.save()` and dismisses on success.
 *  - Close room asks for confirmation first, then calls
 *    `viewModel.closeRoom()` and dismisses on success.
 */
@Composable
fun EditNestSheet(
    accountViewModel: AccountViewModel,
    event: MeetingSpaceEvent,
    onDismiss: () -> Unit,
) {
    // One view model per room, identified by its d-tag.
    val key = remember(event) { "EditNest-${event.dTag()}" }
    // The key is rebuilt only when the event instance changes, so an event whose d-tag is "room1"
    // always maps to "EditNest-room1", and re-opening the sheet for that room asks for the same
    // key.
    val viewModel: EditNestViewModel =
        rememberViewModel(factory = { EditNestViewModel() }, key = key)

    // Runs bind once per (viewModel, event) pair and again whenever either changes, so a newer
    // event object for the same room re-fills the form.
    LaunchedEffect(viewModel, event) {
        viewModel.bind(accountViewModel, event)
    }

    // Every field below reads its value from this snapshot, so a character typed into a field
    // appears only after the view model's setter has pushed new state.
    val formState by viewModel.state.collectAsState()
    val sheetState = rememberModalSheetState(skipPartiallyExpanded = true)
    // Coroutines launched here are cancelled when the sheet leaves composition, which also cancels
    // an unfinished save or close-room.
    val scope = rememberCoroutineScope()

    // Plain remember, not saveable, so the confirmation dialog's open state is lost if the
    // composition is recreated.
    var confirmCloseOpen by remember { mutableStateOf(false) }

    // The dialog is composed outside the bottom sheet's content lambda, so it is shown as its own
    // window over the sheet rather than inside the scrollable form.
    if (confirmCloseOpen) {
        AlertDialog(
            onDismissRequest = { confirmCloseOpen = false },
            title = { Text(stringRes(Res.string.nest_edit_close_confirm_title)) },
            text = { Text(stringRes(Res.string.nest_edit_close_confirm_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmCloseOpen = false
                        scope.launch {
                            // The flag is cleared before the call, so the dialog disappears at
                            // once. When closeRoom returns false, the sheet stays open and shows
                            // whatever error the state then carries.
                            if (viewModel.closeRoom()) {
                                onDismiss()
                            }
                        }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text(stringRes(Res.string.nest_edit_close_room)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmCloseOpen = false }) {
                    Text(stringRes(Res.string.nest_edit_cancel))
                }
            },
        )
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // Pin the action row at the bottom; scroll the middle.
        // `imePaddingSafe()` lifts the whole sheet above the IME.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .imePaddingSafe(),
        ) {
            // A weight with fill = false lets this column take only its content height, but never
            // more than the space left beside the action row. Scrolling starts only when the
            // fields overflow, and the buttons stay on screen even with the keyboard up.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = stringRes(Res.string.nest_edit_title),
                    style = MaterialTheme.typography.titleLarge,
                )

                // Edits go through a method reference, so the view model decides what is kept: a
                // setter that rejects or trims input changes what the field shows.
                OutlinedTextField(
                    value = formState.roomName,
                    onValueChange = viewModel::setRoomName,
                    label = { Text(stringRes(Res.string.nest_edit_name_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Unlike the other inputs, this field is not singleLine, so the summary can span
                // several lines and the field grows with it.
                OutlinedTextField(
                    value = formState.summary,
                    onValueChange = viewModel::setSummary,
                    label = { Text(stringRes(Res.string.nest_edit_summary_label)) },
                    modifier = Modifier.fillMaxWidth(),
                )

                // The service URL is passed through as typed. No check on the URL is made in this
                // composable.
                OutlinedTextField(
                    value = formState.serviceUrl,
                    onValueChange = viewModel::setServiceUrl,
                    label = { Text(stringRes(Res.string.nest_edit_service_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                OutlinedTextField(
                    value = formState.endpointUrl,
                    onValueChange = viewModel::setEndpointUrl,
                    label = { Text(stringRes(Res.string.nest_edit_endpoint_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                OutlinedTextField(
                    value = formState.imageUrl,
                    onValueChange = viewModel::setImageUrl,
                    label = { Text(stringRes(Res.string.nest_edit_image_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Error surface — rendered inside the scrollable column so
                // the row stays pinned.
                formState.error?.let { err ->
                    Text(
                        text = err,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Keeps a small gap between the last field or error line and the pinned action row
                // below.
                Spacer(modifier = Modifier.height(4.dp))
            }

            // Pinned action row. Close-room on the left as a danger
            // affordance; cancel + save on the right.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // This button only opens the dialog. Disabling it while publishing keeps a close
                // from being queued behind a running save.
                TextButton(
                    onClick = { confirmCloseOpen = true },
                    enabled = !formState.isPublishing,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Text(stringRes(Res.string.nest_edit_close_room))
                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel dismisses directly, without confirmation, so unsaved edits in the
                    // view model are simply left behind. It is blocked while publishing, so the
                    // sheet cannot be abandoned mid-save through this button.
                    TextButton(onClick = onDismiss, enabled = !formState.isPublishing) {
                        Text(stringRes(Res.string.nest_edit_cancel))
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Each tap launches its own coroutine, so protection against a second save
                    // rests on canSubmit turning false once publishing starts.
                    Button(
                        onClick = {
                            // The sheet only closes once the save succeeded.
                            scope.launch {
                                // When save returns false, the sheet stays open with the typed
                                // values intact, so the user can correct them and try again.
                                if (viewModel.save()) {
                                    onDismiss()
                                }
                            }
                        },
                        enabled = formState.canSubmit,
                    ) {
                        // The spinner replaces the label inside the same button while isPublishing
                        // is true, so the button keeps its place in the row.
                        if (formState.isPublishing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(stringRes(Res.string.nest_edit_save))
                        }
                    }
                }
            }
        }
    }
}
