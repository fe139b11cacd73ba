/*
 * Each new event passes through add, which files it in two maps, one keyed by client tag and one
 * by tag names plus content format. Each bucket is an Accumulator that counts events, authors and
 * clients. variants turns one map into KindVariant snapshots, largest first, and each Accumulator
 * caches its snapshot until its next add.
 */
package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip01Core.core.Event
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * Every variant of one event kind, grouped two ways at once: by client tag and
 * by tag structure. The two views can disagree: one client can ship several
 * shapes, and one shape can come from several clients.
 *
 * Dedupes by event id. Not thread-safe: feed it one event at a time, then read
 * immutable [KindVariant] snapshots.
 */
class KindVariantCollector {
    private val seen = HashSet<String>()
    private val byClient = LinkedHashMap<String, Accumulator>()
    private val byShape = LinkedHashMap<String, Accumulator>()

    val total get() = seen.size

    /** @return whether the event was new (not a duplicate). */
    fun add(event: Event): Boolean {
        // A repeated id returns here, before either map changes.
        if (!seen.add(event.id)) return false
        val client = clientOf(event)
        val format = contentFormatOf(event.content)
        // Events without a client share the NO_CLIENT bucket, whose client field stays null.
        byClient.getOrPut(client ?: NO_CLIENT) { Accumulator(client) }.add(event, client)
        // Shape buckets have no single client; their per-client counts live in clients.
        byShape.getOrPut(shapeOf(event, format)) { Accumulator(null) }.add(event, client)
        return true
    }

    fun variants(grouping: KindVariantGrouping): ImmutableList<KindVariant> {
        val source = if (grouping == KindVariantGrouping.CLIENT) byClient else byShape
        // Equal counts keep insertion order because the sort is stable.
        return source.entries.map { (key, acc) -> acc.snapshot(key) }.sortedByDescending { it.count }.toImmutableList()
    }

    private class Accumulator(
        val client: String?,
    ) {
        var count = 0
        val authors = HashSet<String>()
        val clients = HashMap<String?, Int>()
        var example: Event? = null
        private var snapshot: KindVariant? = null

        fun add(
            event: Event,
            client: String?,
        ) {
            count++
            authors.add(event.pubKey)
            clients[client] = (clients[client] ?: 0) + 1
            // On a createdAt tie the earlier event stays.
            example.let { current -> if (current == null || event.createdAt > current.createdAt) example = event }
            // Clears the cached snapshot so the next read sees this event.
            snapshot = null
        }

        fun snapshot(key: String): KindVariant =
            snapshot ?: KindVariant(key, client, count, authors.size, clients.entries.sortedByDescending { it.value }.map { it.key to it.value }.toImmutableList(), example!!).also {
                snapshot = it
            }
    }

    companion object {
        private const val NO_CLIENT = "\u0000none"
        private val BASE64 = Regex("^[A-Za-z0-9+/]+={0,2}$")

        fun clientOf(event: Event): String? {
            val tag = event.tags.firstOrNull { it.size > 1 && it[0] == "client" }
            // Blank values count as no client.
            return tag?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
        }

        fun shapeOf(
            event: Event,
            format: ContentFormat,
        ): String {
            // Example: tags p, e, p with content "{}" give "e,p|JSON_OBJECT".
            val names = event.tags.mapNotNull { it.getOrNull(0) }.distinct().sorted()
            return names.joinToString(",") + "|" + format.name
        }

        fun contentFormatOf(content: String): ContentFormat {
            val text = content.trim()
            return when {
                text.isEmpty() -> ContentFormat.EMPTY
                text.startsWith("{") && text.endsWith("}") -> ContentFormat.JSON_OBJECT
                text.startsWith("[") && text.endsWith("]") -> ContentFormat.JSON_ARRAY
                // Checked after the braces, so "{...?iv=...}" stays JSON_OBJECT.
                text.contains("?iv=") -> ContentFormat.ENCRYPTED
                // Base64 shorter than 64 characters falls through to TEXT.
                text.length >= 64 && BASE64.matches(text) -> ContentFormat.ENCRYPTED
                else -> ContentFormat.TEXT
            }
        }
    }
}
