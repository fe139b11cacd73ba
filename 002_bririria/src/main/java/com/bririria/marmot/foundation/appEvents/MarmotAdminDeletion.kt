/*
 * Recognizes admin deletion events and extracts the one event id they target, and builds the
 * matching "e" tag for a target. The Event overload checks the kind and then delegates to the
 * tags-and-content overload. That overload accepts only the exact remove decision as content
 * before it scans the tags.
 */
package com.bririria.marmot.foundation.appEvents

import com.bririria.quartz.nip01Core.core.Event
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonPrimitive

object MarmotAdminDeletion {
    const val KIND = 4891
    const val CONTENT = """{"v":1,"action":"remove"}"""

    fun targetOf(event: Event): String? = if (event.kind == KIND) targetOf(event.tags, event.content) else null

    fun tags(targetId: String): Array<Array<String>> = arrayOf(arrayOf("e", targetId))

    fun targetOf(
        tags: Array<Array<String>>,
        content: String,
    ): String? {
        if (!isRemoveDecision(content)) return null

        var target: String? = null
        tags.forEach { tag ->
            if (tag.isEmpty() || tag[0] != "e") return@forEach
            // A second "e" tag makes the whole result null, so exactly one target is required.
            if (target != null) return null
            val id = tag.getOrNull(1) ?: return null
            if (!isEventId(id)) return null
            target = id
        }
        return target
    }

    private fun isRemoveDecision(content: String): Boolean {
        val obj =
            try {
                MarmotJson.parseObject(content)
            } catch (_: IllegalArgumentException) {
                return false
            } catch (_: SerializationException) {
                return false
            }
        // Any extra, missing or repeated key rejects the content, e.g.
        // {"v":1,"action":"remove","x":0}.
        if (obj.duplicateKeys.isNotEmpty() || obj.keys != setOf("v", "action")) return false
        val version = obj.element("v") as? JsonPrimitive ?: return false
        val action = obj.element("action") as? JsonPrimitive ?: return false
        // "v" must be the bare number 1, so {"v":"1","action":"remove"} is rejected.
        return !version.isString && version.content == "1" && action.isString && action.content == "remove"
    }

    /**
     * Only 64 lowercase hex characters pass; uppercase digits fail.
     */
    private fun isEventId(value: String): Boolean =
        value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }
}
