/*
 * Turns a DM relay list event into a rendered event whose details hold one relay entry per listed
 * relay URL, built through RenderSupport with empty body text.
 */
package com.bririria.amethyst.commons.rendering.renderers

import com.bririria.amethyst.commons.rendering.EventRenderer
import com.bririria.amethyst.commons.rendering.RelayEntry
import com.bririria.amethyst.commons.rendering.RenderContext
import com.bririria.amethyst.commons.rendering.RenderSupport
import com.bririria.amethyst.commons.rendering.RenderedDetails
import com.bririria.amethyst.commons.rendering.RenderedEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip17Dm.settings.DmRelayListEvent

/**
 * NIP-17 DM relay list. Every listed relay is shown as an accessible
 * relay entry.
 */
object DmRelayListRenderer : EventRenderer {
    override fun render(
        event: Event,
        ctx: RenderContext,
    ): RenderedEvent {
        // Any event that is not a DmRelayListEvent still renders, just without relay details.
        val list = event as? DmRelayListEvent ?: return RenderSupport.build(event, ctx, "")
        // Entries keep the order of allRelays(), and an empty list yields an empty RelayList.
        val relays = list.allRelays().map { url -> RelayEntry(url.url, true, false) }
        return RenderSupport.build(
            event,
            ctx,
            "",
            details = RenderedDetails.RelayList(relays),
        )
    }
}
