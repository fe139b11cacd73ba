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
import com.bririria.amethyst.commons.ui.note.SnoObjectCard
import com.bririria.amethyst.commons.ui.note.SnoObjectUnreadableCard
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.cyberspace.deck0003Sno.SnoObjectEvent
import com.bririria.quartz.cyberspace.deck0003Sno.SnoPaletteRef
import com.bririria.quartz.cyberspace.deck0003Sno.SnoResult

/**
 * Renders a SNO object note.
 *
 * - the event is parsed and validated through
 *   [com.bririria.quartz.cyberspace.deck0003Sno];
 * - a valid object shows its cover card; tapping it opens the
 *   [SnoObjectViewer] in a dialog;
 * - an object that fails validation is shown through [SnoObjectUnreadableCard].
 *
 * The palette referenced by an object is resolved through [WithSnoPalette].
 */

private val VIEWER_HEIGHT = 360.dp

@Composable
fun RenderSnoObject(
    baseNote: Note,
    accountViewModel: AccountViewModel,
) {
    // Nothing is rendered unless the note holds a SNO object event.
    val event = baseNote.event as? SnoObjectEvent ?: return
    // Parse first without assets, to learn which palette the object references.
    val firstPass = remember(event) { event.sno() }
    // An object that fails the first parse, or names no palette, falls back to the built-in
    // palette.
    val paletteRef = firstPass.payloadOrNull()?.paletteRef ?: SnoPaletteRef.BuiltIn

    // Parse again with the resolved palette when one is available.
    WithSnoPalette(paletteRef, accountViewModel) { assets ->
        val result =
            remember(event, assets) {
                // Without resolved assets the first pass is reused rather than parsed again.
                // Keying on both event and assets means parsing reruns only when the palette
                // resolves or changes.
                if (assets == null) firstPass else event.sno(assets)
            }

        // A parse with assets can still come back Invalid, even when the first pass was Valid.
        when (result) {
            is SnoResult.Invalid -> {
                SnoObjectUnreadableCard(result.rule)
            }

            is SnoResult.Valid -> {
                val objectId = event.id
                // Keyed on the event, so a different event starts with the viewer closed.
                val viewerOpen = remember(event) { mutableStateOf(false) }
                SnoObjectCard(
                    payload = result.payload,
                    objectId = objectId,
                    onOpen = { viewerOpen.value = true },
                )
                // The viewer opens in a dialog once the card is tapped.
                if (viewerOpen.value) {
                    Dialog(onDismissRequest = { viewerOpen.value = false }) {
                        // A blank or missing name is passed as a null title.
                        SnoObjectViewer(
                            object_ = result.payload,
                            sourceEventId = event.id,
                            modifier = Modifier.fillMaxWidth().height(VIEWER_HEIGHT),
                            title = result.payload.name?.takeIf { it.isNotBlank() },
                        )
                    }
                }
            }
        }
    }
}
