/*
 * Both directions share one list serializer and one Json that skips unknown keys, so a list
 * written with extra fields still reads.
 */
package com.bririria.amethyst.commons.feeds.custom

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** JSON form of feed definition lists, for the feeds file and the synced settings. */
object FeedDefinitionSerializer {
    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer = ListSerializer(FeedDefinition.serializer())

    /**
     * Fields left at their defaults, such as pinned = false, are omitted from the output, since
     * Json does not encode defaults unless told to.
     */
    fun serializeList(feeds: List<FeedDefinition>): String = json.encodeToString(listSerializer, feeds)

    /** Throws a [kotlinx.serialization.SerializationException] (an IllegalArgumentException) on text it cannot read. */
    fun deserializeList(text: String): List<FeedDefinition> = json.decodeFromString(listSerializer, text)
}
