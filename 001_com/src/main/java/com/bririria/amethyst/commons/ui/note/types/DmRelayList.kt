package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.rendering.RenderContext
import com.bririria.amethyst.commons.rendering.RenderedDetails
import com.bririria.amethyst.commons.rendering.renderers.DmRelayListRenderer
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.kc_proto_relays
import com.bririria.amethyst.commons.resources.private_inbox_section
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.quartz.nip01Core.tags.references.HttpUrlFormatter

/** A NIP-17 DM relay list (kind 10050): the relays [DmRelayListRenderer] reads from it. */
@Composable
fun RenderDmRelayList(baseNote: Note) {
    val event = baseNote.event ?: return
    val relays =
        remember(event) {
            (DmRelayListRenderer.render(event, RenderContext()).details as? RenderedDetails.RelayList)
                ?.relays
                ?.map { HttpUrlFormatter.displayUrl(it.url) }
                ?: emptyList()
        }
    KindCard(icon = MaterialSymbols.Dns, title = stringRes(Res.string.private_inbox_section), tone = KindTone.Neutral) {
        KindCardSectionChips(stringRes(Res.string.kc_proto_relays), relays)
    }
}
