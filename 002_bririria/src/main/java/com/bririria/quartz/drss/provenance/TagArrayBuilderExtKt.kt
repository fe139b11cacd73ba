/*
 * Extension builders that add provenance tags while an event template is built. The record helpers
 * accept only DrssProvenanceEvent builders and the folder helpers only DrssProvenanceFolderEvent
 * builders. Each wraps a tag type's assembled array and returns the builder, so calls chain inside
 * a build block.
 */
package com.bririria.quartz.drss.provenance

import com.bririria.quartz.drss.provenance.tags.SourceTag
import com.bririria.quartz.drss.provenance.tags.SourceTypeTag
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip32Labeling.tags.LabelNamespaceTag
import com.bririria.quartz.nip32Labeling.tags.LabelTag
import com.bririria.quartz.nip51Lists.tags.TitleTag

/** Adds the provenance label namespace and label tags. */
fun TagArrayBuilder<DrssProvenanceEvent>.provenanceLabel() =
    this
        .addUnique(LabelNamespaceTag.assemble("systems.buildtall.provenance"))
        .addUnique(LabelTag.assemble("provenance", "systems.buildtall.provenance"))

/**
 * The feed is written as the PTag's own array, which feed() on the tag array reads back as the
 * first parseable PTag.
 */
fun TagArrayBuilder<DrssProvenanceEvent>.feed(feed: PTag) =
    this.addUnique(feed.toTagArray())

/**
 * Stored as an "a" tag, which foundThrough() reads back as the first parseable ATag.
 */
fun TagArrayBuilder<DrssProvenanceEvent>.foundThrough(article: ATag) =
    this.addUnique(article.toATagArray())

fun TagArrayBuilder<DrssProvenanceEvent>.source(source: String) =
    this.addUnique(SourceTag.assemble(source))

fun TagArrayBuilder<DrssProvenanceEvent>.sourceType(type: String) =
    this.addUnique(SourceTypeTag.assemble(type))

/**
 * DrssProvenanceFolderEvent.build calls this after the d tag and before the children.
 */
fun TagArrayBuilder<DrssProvenanceFolderEvent>.title(title: String) =
    this.addUnique(TitleTag.assemble(title))

/** Each child becomes one `["a", "<kind>:<pub>:<d>"]` tag — record or folder alike. */
fun TagArrayBuilder<DrssProvenanceFolderEvent>.children(children: List<ATag>) =
    this.addAll(children.map { it.toATagArray() })
