/*
 * Loads an account's scheduled posts from a JSON file when the view model is built, and holds them
 * in a StateFlow that the day groups and the count are derived from. Deleting a post updates the
 * flow first and then rewrites the whole file from it. A post without a status in the file counts
 * as scheduled, the only status activeStatuses names.
 */
package com.bririria.amethyst.commons.scheduledposts

import com.bririria.amethyst.commons.search.calendar.SearchDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.io.File

/** A note of the account [accountPubkey] to be published at [publishAtSec]; [status] says whether it still waits. */
data class ScheduledPost(
    val id: String,
    val accountPubkey: String,
    val content: String,
    val publishAtSec: Long,
    val status: String = SCHEDULED,
) {
    companion object {
        const val SCHEDULED = "scheduled"
    }
}

/** The scheduled posts due on one local calendar [date], in due-time order. */
data class ScheduledPostDayGroup(
    val date: SearchDate,
    val posts: List<ScheduledPost>,
)

/**
 * The scheduled posts of the account [accountPubkey], kept in [file] (a JSON array), grouped by the
 * local day they are due on. Deleting one takes it out of the file.
 */
class ScheduledPostsViewModel(
    val accountPubkey: String,
    private val file: File,
) {
    /** The statuses of posts that still wait to be published: the ones the list shows. */
    val activeStatuses: Set<String> = setOf(ScheduledPost.SCHEDULED)

    /**
     * load runs in the constructor, so building the view model reads the file on the calling
     * thread.
     */
    private val store = MutableStateFlow(load())

    val dayGroups: Flow<List<ScheduledPostDayGroup>> = ScheduledPostsViewModelSpecialMap1(store, this)

    val count: Flow<Int> = ScheduledPostsViewModelSpecialMap2(dayGroups)

    fun delete(post: ScheduledPost) {
        // Matches by id, so every post with that id is removed. An unknown id leaves the list
        // unchanged but still rewrites the file.
        store.value = store.value.filter { it.id != post.id }
        file.writeText(JsonArray(store.value.map(::toJson)).toString())
    }

    private fun load(): List<ScheduledPost> {
        if (!file.exists()) return emptyList()
        // Each object needs id, pubkey, content and a whole-number publish_at. A missing key or a
        // non-number makes the load, and so the constructor, throw.
        return Json.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject }.map {
            ScheduledPost(
                it.getValue("id").jsonPrimitive.content,
                it.getValue("pubkey").jsonPrimitive.content,
                it.getValue("content").jsonPrimitive.content,
                it.getValue("publish_at").jsonPrimitive.long,
                it["status"]?.jsonPrimitive?.content ?: ScheduledPost.SCHEDULED,
            )
        }
    }

    /**
     * Writes the same keys that load reads, status included, so a file written here loads back the
     * same.
     */
    private fun toJson(post: ScheduledPost) =
        JsonObject(
            mapOf(
                "id" to JsonPrimitive(post.id),
                "pubkey" to JsonPrimitive(post.accountPubkey),
                "content" to JsonPrimitive(post.content),
                "publish_at" to JsonPrimitive(post.publishAtSec),
                "status" to JsonPrimitive(post.status),
            ),
        )
}
