/*
 * Describes how an event becomes what a card shows. An EventRenderer takes an event and a
 * RenderContext and returns a RenderedEvent, built through RenderSupport.build. The kind-specific
 * part is the sealed RenderedDetails, so a when over it only has to cover RelayList.
 */
package com.bririria.amethyst.commons.rendering

import com.bririria.quartz.nip01Core.core.Event

/** Reads an event of the kind it is written for into what a card shows ([RenderedEvent]). */
interface EventRenderer {
    fun render(
        event: Event,
        ctx: RenderContext,
    ): RenderedEvent
}

/** Where an event is being rendered; renderers hand it on to [RenderSupport.build]. */
class RenderContext

/** What a card shows of an event: its summary [text] and, by kind, its [details]. */
class RenderedEvent(
    val event: Event,
    val text: String,
    val details: RenderedDetails?,
)

/** The kind-specific part of a [RenderedEvent]. */
sealed interface RenderedDetails {
    /** A list of relays, in the event's order. */
    class RelayList(
        val relays: List<RelayEntry>,
    ) : RenderedDetails
}

/** A relay of a list, and whether it is read from and written to. */
class RelayEntry(
    val url: String,
    val read: Boolean,
    val write: Boolean,
)

/** The pieces renderers share. */
object RenderSupport {
    /**
     * Details default to null for events that have no kind-specific part.
     */
    fun build(
        event: Event,
        ctx: RenderContext,
        text: String,
        details: RenderedDetails? = null,
    ): RenderedEvent = RenderedEvent(event, text, details)
}
