/*
 * Wraps a row in a Material swipe-to-dismiss box that turns an end-to-start swipe into a
 * confirmation step. While dragging, the revealed background shows a delete icon. Once the box
 * settles in the swiped state, the background shows cancel and confirm buttons instead. Cancel
 * animates the row back. Confirm calls the caller's callback and then snaps the state back to
 * settled.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cancel
import com.bririria.amethyst.commons.ui.stringRes
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource

/**
 * A row that is deleted in two steps: swiping it from end to start uncovers a delete button
 * labelled [confirmLabel], and only a click on that button calls [onConfirm]. The cancel button
 * beside it, or a swipe back, brings the row back untouched.
 */
@Composable
fun SwipeToDeleteWithConfirmation(
    modifier: Modifier = Modifier,
    onConfirm: () -> Unit,
    confirmLabel: StringResource,
    content: @Composable () -> Unit,
) {
    // Both the box and the buttons use this one state, so the buttons can only move the row the
    // same swipe moved.
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()

    // Start-to-end dismissal is turned off, so the only swipe exposes the trailing edge where the
    // buttons are aligned.
    SwipeToDismissBox(
        state = state,
        modifier = modifier,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Row(
                modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // currentValue changes only after the swipe settles, so mid-drag the icon shows,
                // and the buttons appear once the row rests swiped.
                if (state.currentValue == SwipeToDismissBoxValue.EndToStart) {
                    // reset animates back to settled and leaves content untouched. The coroutine
                    // scope is needed because the state's move functions suspend.
                    IconButton(onClick = { scope.launch { state.reset() } }) {
                        Icon(MaterialSymbols.Close, contentDescription = stringRes(Res.string.cancel))
                    }
                    // The callback runs before the snap, so the caller acts on the item while the
                    // row is still swiped.
                    Button(
                        onClick = {
                            onConfirm()
                            // The row's slot may be reused by the next item, which must not open
                            // already swiped away.
                            scope.launch { state.snapTo(SwipeToDismissBoxValue.Settled) }
                        },
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                                contentColor = MaterialTheme.colorScheme.onError,
                            ),
                    ) {
                        Text(stringRes(confirmLabel))
                    }
                } else {
                    // While the swipe is under way, the icon tells what it leads to.
                    Icon(
                        MaterialSymbols.Delete,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
        },
    ) {
        // Content is drawn unchanged on top. The confirm step never alters it.
        content()
    }
}
