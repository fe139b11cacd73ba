/*
 * The reads that every kind of listen-progress record must offer, so callers can treat those
 * records alike.
 */
package com.bririria.quartz.drss.listenProgress

import com.bririria.quartz.nip01Core.tags.aTag.ATag

/** A listener's progress on one episode, whichever event kind carries it. */
interface DrssListenProgress {
    /** When the record was written (the event's `created_at`). */
    val createdAt: Long

    /** The record's own `d` tag. */
    fun dTag(): String

    /**
     * The episode's parsed `a` tag, or null when there is none.
     */
    fun episode(): ATag?

    /** The episode's `kind:pubkey:d`, or null without an episode tag. */
    fun episodeAddressId(): String?

    fun position(): Long?

    fun durationInSeconds(): Long?

    fun completedAt(): Long?

    fun plays(): Long?
}
