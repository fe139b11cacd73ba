package com.bririria.quartz.drss.listenProgress

import androidx.compose.runtime.Immutable
import com.bririria.quartz.drss.listenProgress.tags.CompletedTag
import com.bririria.quartz.drss.listenProgress.tags.PlaysTag
import com.bririria.quartz.drss.listenProgress.tags.PositionTag
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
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
 * Kind 30054: a listener's progress on one episode, addressed by the
 * episode's d tag. Superseded by the kind 30078 DrssListenProgressAppDataEvent.
 */
@Immutable
class DrssListenProgressEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig),
    DrssListenProgress,
    AddressHintProvider {
    override fun episode() = tags.episode()

    override fun episodeAddressId(): String? {
        val episode = episode()
        return episode?.toTag()
    }

    override fun position() = tags.position()

    override fun durationInSeconds() = tags.durationInSeconds()

    override fun completedAt() = tags.completedAt()

    override fun plays() = tags.plays()

    /**
     * Every a tag that parses becomes a hint, not only the episode tag that episode() returns.
     */
    override fun addressHints(): List<AddressHint> = tags.mapNotNull(ATag::parseAsHint)

    override fun linkedAddressIds(): List<String> = listOfNotNull(episodeAddressId())

    companion object {
        const val KIND = 30054

        // A bare a tag is not enough: there must also be at least one position, duration,
        // completed or plays tag, so the episode reference alone never counts as progress.
        fun isListenProgress(tags: Array<Array<String>>): Boolean {
            if (!tags.any { ATag.isTagged(it) }) return false
            return tags.any {
                PositionTag.parse(it) != null ||
                    DurationTag.parse(it) != null ||
                    CompletedTag.parse(it) != null ||
                    PlaysTag.parse(it) != null
            }
        }

        /**
         * Builds a progress record for [episode]. Each optional value is only
         * written as a tag when it is present.
         */
        @Deprecated(
            "drss.io moved listening progress to kind 30078: use DrssListenProgressAppDataEvent.build. Removed in 3.0.0.",
            ReplaceWith("DrssListenProgressAppDataEvent.build(episode, position, durationInSeconds, completedAt, plays, createdAt)"),
        )
        fun build(
            episode: ATag,
            position: Long? = null,
            durationInSeconds: Long? = null,
            completedAt: Long? = null,
            plays: Long? = null,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<DrssListenProgressEvent>.() -> Unit = {},
        ): EventTemplate<DrssListenProgressEvent> =
            eventTemplate(KIND, "", createdAt) {
                // The address uses only the episode's d tag, so a later record for the same d tag
                // from the same author replaces the earlier one.
                dTag(episode.dTag)
                episode(episode)
                position?.let { position(it) }
                durationInSeconds?.let { duration(it) }
                completedAt?.let { completed(it) }
                plays?.let { plays(it) }
                // Runs after the standard tags, so callers can add extra tags on top of them.
                initializer()
            }

        /**
         * Builds the record that follows [earlier] for a single listening event:
         *
         *  - [countsAPlay] adds one to the play count and, like [ended], sets
         *    `completed` when no earlier completion exists;
         *  - the bookmark is kept during a play and cleared on completion
         *    ([ended]).
         */
        @Deprecated(
            "drss.io moved listening progress to kind 30078: use DrssListenProgressAppDataEvent.next. Removed in 3.0.0.",
            ReplaceWith("DrssListenProgressAppDataEvent.next(earlier, episode, position, durationInSeconds, countsAPlay, ended, createdAt)"),
        )
        fun next(
            earlier: DrssListenProgressEvent?,
            episode: ATag,
            position: Long?,
            durationInSeconds: Long?,
            countsAPlay: Boolean = false,
            ended: Boolean = false,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DrssListenProgressEvent> {
            // An earlier completion is kept; a new one is only set when the show
            // ends or a play counts.
            val earlierCompletion = earlier?.completedAt()
            // An earlier completion always wins. With earlier completed at 100 and ended at 200,
            // completedAt stays 100.
            val completedAt = earlierCompletion ?: if (ended || countsAPlay) createdAt else null
            // An item that was already completed has been played at least once,
            // even when the earlier record carries no play count.
            val basePlays = earlier?.plays() ?: if (earlierCompletion != null) 1L else 0L
            // With an earlier completion but no plays tag, the base is 1, so a counted play gives
            // 2. With no earlier record, a counted play gives 1.
            val plays = basePlays + if (countsAPlay) 1 else 0
            // A finished show keeps no bookmark; negative positions clamp to zero.
            val position = if (ended) null else position?.coerceAtLeast(0)
            // A zero or negative duration is treated as unknown and falls back to the earlier
            // record's duration, which may also be null.
            val duration = durationInSeconds?.takeIf { it > 0 } ?: earlier?.durationInSeconds()

            // Zero plays is passed as null, so no plays tag is written until a play has been
            // counted.
            return build(
                episode = episode,
                position = position,
                durationInSeconds = duration,
                completedAt = completedAt,
                plays = plays.takeIf { it > 0 },
                createdAt = createdAt,
            )
        }
    }
}
