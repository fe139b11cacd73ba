/*
 * Builds unsigned events for a signer: a kind, content, tags and time, typed by the event class
 * they will become. [eventTemplate] builds tags from scratch, and [update] starts from an existing
 * event's tags so a replacement keeps them unless its updater changes them.
 */
package com.bririria.quartz.nip01Core.signers

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.OptimizedSerializable
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.kite.KiteWriter
import com.bririria.quartz.utils.TimeUtils

/**
 * An event before signing: what a [NostrSigner] turns into a [T] with id, author and signature.
 */
@Immutable
class EventTemplate<T : Event>(
    val createdAt: Long,
    val kind: Int,
    val tags: TagArray,
    val content: String,
) : OptimizedSerializable {
    /**
     * Serialised with the same writer the relay commands use.
     */
    fun toJson(): String = KiteWriter.toJson(this)
}

/** A template of [kind] with [content], its tags built by [initializer]. */
fun <T : Event> eventTemplate(
    kind: Int,
    content: String,
    createdAt: Long = TimeUtils.now(),
    initializer: TagArrayBuilder<T>.() -> Unit = {},
): EventTemplate<T> = EventTemplate(createdAt, kind, TagArrayBuilder<T>().apply(initializer).build(), content)

/** A template that replaces this event: same kind, content and tags, then [updater]'s changes. */
fun <T : Event> T.update(
    createdAt: Long = TimeUtils.now(),
    updater: TagArrayBuilder<T>.() -> Unit = {},
): EventTemplate<T> = EventTemplate(createdAt, kind, TagArrayBuilder<T>().addAll(tags).apply(updater).build(), content)
