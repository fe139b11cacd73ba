package com.bririria.quartz.drss.listenProgress

import androidx.compose.runtime.Immutable
import com.bririria.quartz.drss.listenProgress.tags.CompletedTag
import com.bririria.quartz.drss.listenProgress.tags.PlaysTag
import com.bririria.quartz.drss.listenProgress.tags.PositionTag
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.hints.AddressHintProvider
import com.bririria.quartz.nip01Core.hints.types.AddressHint
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nipXXPodcasting20.episode.tags.DurationTag
import com.bririria.quartz.utils.TimeUtils

/**
 * DRSS listening progress for a single episode.
 *
 * It's a **NIP-78** application-specific data event, addressable per episode, so the
 * relay keeps only the newest version - progress is updated by republishing, not accumulating.
 *
 * Everything reads from the event's own tags, matching the publish form.
 */
@Immutable
class DrssListenProgressAppDataEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig),
    DrssListenProgress,
    AddressHintProvider {
    override fun episode(): ATag? = tags.episode()

    /**
     * Null when the event carries no episode address tag.
     */
    override fun episodeAddressId(): String? = episode()?.toTag()

    override fun position(): Long? = tags.position()

    override fun durationInSeconds(): Long? = tags.durationInSeconds()

    override fun completedAt(): Long? = tags.completedAt()

    override fun plays(): Long? = tags.plays()

    /**
     * Hints come from every address tag present, not just the episode tag.
     */
    override fun addressHints(): List<AddressHint> = tags.mapNotNull { ATag.parseAsHint(it) }

    override fun linkedAddressIds(): List<String> = listOfNotNull(episodeAddressId())

    companion object {
        // NIP-78 application data kind, in the addressable range, so relays keep one event per
        // author and d tag.
        const val KIND = 30078

        const val NAMESPACE = "drss"

        const val LABEL = "listen-progress"

        /** prefix of the `d` tag of every progress record */
        const val D_TAG_PREFIX = "drss-listen-progress:"

        /** the `d` tag for this progress record - one per episode */
        fun dTagFor(episodeDTag: String): String = "$D_TAG_PREFIX$episodeDTag"

        /** the NIP-01 coordinate of this progress record */
        fun createAddress(
            pubKey: String,
            episode: Address,
        ): Address = Address(KIND, pubKey, dTagFor(episode.dTag))

        /** True if this event is a DRSS listening-progress record. */
        fun isListenProgress(tags: Array<Array<String>>): Boolean =
            tags.any { it.size > 1 && it[0] == "d" && it[1].startsWith(D_TAG_PREFIX) } &&
                tags.any { ATag.isTagged(it) } &&
                tags.any { PositionTag.parse(it) != null || DurationTag.parse(it) != null || CompletedTag.parse(it) != null || PlaysTag.parse(it) != null }

        /** Publishes a user's resume point and play completion for an episode. */
        fun build(
            episode: ATag,
            position: Long? = null,
            durationInSeconds: Long? = null,
            completedAt: Long? = null,
            plays: Long? = null,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<DrssListenProgressAppDataEvent>.() -> Unit = {},
        ): EventTemplate<DrssListenProgressAppDataEvent> =
            eventTemplate(KIND, "", createdAt) {
                // The address depends only on the episode's d tag, not its author or kind, so
                // republishing for the same d tag replaces the earlier record.
                dTag(dTagFor(episode.dTag))
                episode(episode)
                drssLabels()

                // Absent values write no tag at all rather than a zero.
                position?.let { position(it) }
                durationInSeconds?.let { duration(it) }
                completedAt?.let { completed(it) }
                plays?.let { plays(it) }

                // Runs after the standard tags, so caller-added tags follow them.
                initializer()
            }

        /**
         * Updates listening progress from an optional earlier record.
         *
         * Completion and play count are monotonic milestones and are retained when later
         * checkpoints arrive without a new completion signal. Checkpoints that omit duration
         * retain any prior duration.
         */
        fun next(
            earlier: DrssListenProgress?,
            episode: ATag,
            position: Long?,
            durationInSeconds: Long?,
            countsAPlay: Boolean = false,
            ended: Boolean = false,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DrssListenProgressAppDataEvent> = next(listOfNotNull(earlier), episode, position, durationInSeconds, countsAPlay, ended, createdAt)

        /**
         * Updates listening progress from every earlier record for [episode]: the earliest
         * completion and the highest play count are kept.
         */
        fun next(
            earlier: List<DrssListenProgress>,
            episode: ATag,
            position: Long?,
            durationInSeconds: Long?,
            countsAPlay: Boolean = false,
            ended: Boolean = false,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DrssListenProgressAppDataEvent> {
            // An empty list or records without completion leave no prior completion.
            val earlierTimes = earlier.mapNotNull(DrssListenProgress::completedAt)
            // the prior completion is a milestone and stays put even as position keeps updating;
            // a record with a `completed` tag but no `plays` tag counts as one play
            val priorCompletedAt = earlierTimes.minOrNull()
            // A record with neither tag counts as zero plays, and an empty list gives zero. For
            // example, earlier plays of 2 and a completed record with no plays tag give max(2, 1)
            // = 2.
            val priorPlays = earlier.maxOfOrNull { it.plays() ?: if (it.completedAt() != null) 1L else 0L }?.coerceAtLeast(0L) ?: 0L

            // The earliest prior completion always wins. Without one, this checkpoint completes
            // only when it ends playback or counts a play, and then it uses its own createdAt.
            val completedAt = priorCompletedAt ?: createdAt.takeIf { ended || countsAPlay }

            // an ended record holds no resume point, so a position just reported is forgotten
            val nextPosition = if (ended) null else position?.coerceAtLeast(0L)

            // Plays is priorPlays plus 1 when countsAPlay (compareTo(false) yields 1 for true, 0
            // for false). For example, 2 prior plays become 3. A total of zero omits the tag. The
            // duration fallback takes the first match in list order, so the caller's ordering
            // decides which earlier duration survives.
            return build(
                episode = episode,
                position = nextPosition,
                // a missing or non-positive duration falls back to the first earlier record that has one
                durationInSeconds =
                    durationInSeconds
                        ?.takeIf { it > 0 }
                        ?: earlier.mapNotNull(DrssListenProgress::durationInSeconds).firstOrNull(),
                completedAt = completedAt,
                plays = (priorPlays + countsAPlay.compareTo(false)).takeIf { it > 0 },
                createdAt = createdAt,
            )
        }
    }
}
