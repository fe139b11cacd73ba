/*
 * Readers that pull listen-progress values back out of an event's tag array, and
 * DrssListenProgressEvent's accessors delegate to them. Each returns the first tag its parser
 * accepts, or null when none does, so any later matching tags are ignored.
 */
package com.bririria.quartz.drss.listenProgress

import com.bririria.quartz.drss.listenProgress.tags.CompletedTag
import com.bririria.quartz.drss.listenProgress.tags.PlaysTag
import com.bririria.quartz.drss.listenProgress.tags.PositionTag
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nipXXPodcasting20.episode.tags.DurationTag

fun Array<Array<String>>.episode() = firstNotNullOfOrNull(ATag::parse)

fun Array<Array<String>>.position(): Long? = firstNotNullOfOrNull(PositionTag::parse)

fun Array<Array<String>>.durationInSeconds(): Long? = firstNotNullOfOrNull(DurationTag::parse)

fun Array<Array<String>>.completedAt(): Long? = firstNotNullOfOrNull(CompletedTag::parse)

fun Array<Array<String>>.plays(): Long? = firstNotNullOfOrNull(PlaysTag::parse)
