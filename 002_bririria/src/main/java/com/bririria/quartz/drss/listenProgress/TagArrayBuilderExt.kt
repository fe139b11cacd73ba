/*
 * Helpers that turn listen-progress values into tags on an event builder, each handing one
 * assembled tag to addUnique. The value helpers accept a builder for any DrssListenProgress type,
 * and DrssListenProgressEvent.build calls one for each value it has. The label helper only accepts
 * DrssListenProgressAppDataEvent builders.
 */
package com.bririria.quartz.drss.listenProgress

import com.bririria.quartz.drss.listenProgress.tags.CompletedTag
import com.bririria.quartz.drss.listenProgress.tags.PlaysTag
import com.bririria.quartz.drss.listenProgress.tags.PositionTag
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip32Labeling.tags.LabelNamespaceTag
import com.bririria.quartz.nip32Labeling.tags.LabelTag
import com.bririria.quartz.nipXXPodcasting20.episode.tags.DurationTag

fun <T : DrssListenProgress> TagArrayBuilder<T>.episode(episode: ATag) = addUnique(episode.toATagArray())

fun <T : DrssListenProgress> TagArrayBuilder<T>.position(seconds: Long) = addUnique(PositionTag.assemble(seconds))

fun <T : DrssListenProgress> TagArrayBuilder<T>.duration(seconds: Long) = addUnique(DurationTag.assemble(seconds))

fun <T : DrssListenProgress> TagArrayBuilder<T>.completed(at: Long) = addUnique(CompletedTag.assemble(at))

fun <T : DrssListenProgress> TagArrayBuilder<T>.plays(count: Long) = addUnique(PlaysTag.assemble(count))

/**
 * Adds the NIP-32 label namespace and label that mark a record as DRSS
 * listen progress.
 */
fun TagArrayBuilder<DrssListenProgressAppDataEvent>.drssLabels() {
    addUnique(LabelNamespaceTag.assemble("drss"))
    // The label's second argument names the same drss namespace added just above, which ties the
    // label to that namespace.
    addUnique(LabelTag.assemble("listen-progress", "drss"))
}
