/*
 * Renders a Sno avatar note in Compose. Default avatars get a fixed card, and other events draw
 * nothing. For the rest, a first palette-less payment() supplies the palette reference, and
 * WithSnoPalette then lets payment be recomputed against the loaded palette. Only an ok result
 * with a payload reaches the avatar card and its viewer dialog.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.sno.ui.SnoObjectViewer
import com.bririria.amethyst.commons.ui.note.SnoAvatarCard
import com.bririria.amethyst.commons.ui.note.SnoAvatarDefaultCard
import com.bririria.amethyst.commons.ui.note.SnoAvatarUnpaidCard
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cyberspace.deck0003Sno.SnoAvatarEvent
import com.bririria.quartz.cyberspace.deck0003Sno.SnoPaletteRef

/** Displays a [SnoAvatarEvent]: the default card, an unpaid card, or the avatar card that opens a viewer dialog. */
@Composable
fun RenderSnoAvatar(
    baseNote: Note,
    accountViewModel: AccountViewModel,
) {
    // Any other event kind returns before composing anything.
    val event = baseNote.event as? SnoAvatarEvent ?: return

    if (event.isDefaultAvatar()) {
        SnoAvatarDefaultCard(event.id)
        return
    }

    // Keyed on the event, so the palette-less result is computed once per event and reused across
    // recompositions.
    val first = remember(event) { event.payment() }
    // Falls back to the built-in palette when the payload names none.
    val paletteRef = first.payload?.paletteRef ?: SnoPaletteRef.BuiltIn

    WithSnoPalette(paletteRef, accountViewModel) { palette ->
        val payment =
            remember(event, palette) {
                // A null palette reuses the first result, so the shape then comes from the
                // palette-less computation.
                if (palette == null) first else event.payment(palette)
            }
        // A result that is not ok, and an ok result with a null payload, both lead to the unpaid
        // card.
        val shape = if (payment.ok) payment.payload else null
        if (shape == null) {
            SnoAvatarUnpaidCard()
            return@WithSnoPalette
        }
        // Keyed on the event, so a new event starts with the dialog closed. Remembering openViewer
        // on this state gives the card a stable callback.
        val showViewer = remember(event) { mutableStateOf(false) }
        val openViewer = remember(showViewer) { { showViewer.value = true } }

        SnoAvatarCard(shape, event.id, event.nameTag(), openViewer)

        if (showViewer.value) {
            // Dismissing clears the flag, which drops the dialog on the next composition.
            Dialog(onDismissRequest = { showViewer.value = false }) {
                SnoObjectViewer(
                    shape,
                    event.id,
                    Modifier
                        .fillMaxWidth()
                        .height(VIEWER_HEIGHT),
                    event.nameTag() ?: shape.name.takeIf { it.isNotBlank() },
                )
            }
        }
    }
}

private val VIEWER_HEIGHT = 360.dp
