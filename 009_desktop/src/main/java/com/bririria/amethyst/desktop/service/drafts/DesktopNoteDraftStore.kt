/*
 * Keeps the account's local drafts in memory as a state flow, loaded once from a JSON file when
 * the store is built, and saves every change by rewriting the whole file. Deleting a draft removes
 * it from the flow, rewrites the file, and then signs and sends the deletion wrap, so the local
 * copy is gone even if signing or sending throws.
 */
package com.bririria.amethyst.desktop.service.drafts

import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip37Drafts.DraftWrapEvent
import com.bririria.quartz.nip51Lists.PrivateTagsInContent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.io.File

/** A draft kept on this machine under [dTag]: its kind, tags (a reply's `e` tags) and text. */
data class DesktopNoteDraft(
    val dTag: String,
    val kind: Int,
    val tags: TagArray,
    val content: String,
    val updatedAt: Long,
)

/**
 * The account's drafts kept on this machine, in [file] (a JSON array). Deleting one also sends the
 * blank NIP-37 wrap (kind 31234) that deletes its copy on the account's relays.
 */
class DesktopNoteDraftStore(
    private val file: File,
    private val account: Account,
) {
    /**
     * Reads the file synchronously while the store is built; a missing file starts the list empty.
     */
    private val state = MutableStateFlow(load())

    val drafts: StateFlow<List<DesktopNoteDraft>> = state

    fun get(dTag: String): DesktopNoteDraft? = state.value.firstOrNull { it.dTag == dTag }

    suspend fun delete(dTag: String) {
        // A dTag with no local draft still gets a deletion wrap, and that wrap uses kind 1.
        val kind = get(dTag)?.kind ?: 1
        state.value = state.value.filter { it.dTag != dTag }
        file.writeText(JsonArray(state.value.map(::toJson)).toString())
        account.sendMyPublicAndPrivateOutbox(account.sign(DraftWrapEvent.deletion(dTag, kind)))
    }

    private fun load(): List<DesktopNoteDraft> {
        if (!file.exists()) return emptyList()
        // Each object needs d, kind, content and updated_at, and getValue throws if one is absent;
        // tags may be missing and then parse as an empty array.
        return Json.parseToJsonElement(file.readText()).jsonArray.map { it.jsonObject }.map {
            DesktopNoteDraft(
                it.getValue("d").jsonPrimitive.content,
                it.getValue("kind").jsonPrimitive.int,
                PrivateTagsInContent.parse(it["tags"]?.toString() ?: "[]"),
                it.getValue("content").jsonPrimitive.content,
                it.getValue("updated_at").jsonPrimitive.long,
            )
        }
    }

    private fun toJson(draft: DesktopNoteDraft) =
        JsonObject(
            mapOf(
                "d" to JsonPrimitive(draft.dTag),
                "kind" to JsonPrimitive(draft.kind),
                "tags" to Json.parseToJsonElement(PrivateTagsInContent.toJson(draft.tags)),
                "content" to JsonPrimitive(draft.content),
                "updated_at" to JsonPrimitive(draft.updatedAt),
            ),
        )
}
