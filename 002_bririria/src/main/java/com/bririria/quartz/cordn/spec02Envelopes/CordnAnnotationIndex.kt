/*
 * Replays a group's delivered messages in cursor order and builds lookup tables for the chat.
 * Plain messages are kept as originals. Annotations change those tables, and later ones override
 * earlier ones. The result is immutable once built, and queries only read the maps.
 */
package com.bririria.quartz.cordn.spec02Envelopes

/**
 * The state of a group's messages once their annotations are applied in log order: edits (by the
 * author only) replace the content, deletions (by the author only) hide it, pins and unpins by any
 * member, and the reactions given to each message (one per member and emoji).
 */
class CordnAnnotationIndex private constructor(
    private val original: Map<String, CordnEnvelope>,
    private val edits: Map<String, String>,
    private val deleted: Set<String>,
    val pins: Map<String, Pin>,
    private val reactions: Map<String, Map<String, Set<String>>>,
) {
    /**
     * Who pinned a message and the envelope time of the pin that is currently in effect.
     */
    data class Pin(
        val pinnedBy: String,
        val at: Long,
    )

    fun isDeleted(id: String): Boolean = id in deleted

    fun isEdited(id: String): Boolean = id in edits

    fun isPinned(id: String): Boolean = id in pins

    /** The latest text of the message, or null when it is unknown. */
    fun contentOf(id: String): String? = edits[id] ?: original[id]?.body

    /** Emoji to the members who reacted with it. */
    fun reactionsOf(id: String): Map<String, Set<String>> = reactions[id].orEmpty()

    companion object {
        // An index over no messages: every query returns false, null or empty.
        val EMPTY = of(emptyList())

        fun of(messages: List<CordnDeliveredMessage>): CordnAnnotationIndex {
            val original = HashMap<String, CordnEnvelope>()
            val edits = HashMap<String, String>()
            val deleted = HashSet<String>()
            val pins = LinkedHashMap<String, Pin>()
            val reactions = HashMap<String, MutableMap<String, MutableSet<String>>>()
            // Replays in log order, not createdAt order. An edit or delete counts only if its
            // target already appeared at a lower cursor.
            for (message in messages.sortedBy { it.cursor }) {
                val env = message.envelope
                val refs = env.refs
                // Only rows of the chat are stored as originals. An annotation can therefore never
                // be edited or deleted itself, because its id is never in original.
                if (!refs.isAnnotation) original[env.id] = env
                // The edit must come from the target's author and carry a body, and the last valid
                // edit wins. Example: A by X at cursor 1, an edit by Y at cursor 2 (ignored), then
                // an edit by X with "hi" at cursor 3 gives contentOf(A) = "hi".
                refs.edit?.let { t -> if (original[t.id]?.pubKey == env.pubKey && env.body != null) edits[t.id] = env.body }
                // The same author rule applies as for edits. A deletion is never undone by a later
                // message.
                refs.delete?.let { t -> if (original[t.id]?.pubKey == env.pubKey) deleted += t.id }
                // A pin operation without a target, or a target without an operation, changes
                // nothing. Any member may pin or unpin.
                if (refs.pin != null && refs.pinTarget != null) {
                    when (refs.pin) {
                        // A second ADD replaces the earlier Pin, so pinnedBy and at reflect the
                        // latest one.
                        CordnMessageReferences.PinOp.ADD -> pins[refs.pinTarget.id] = Pin(env.pubKey, env.createdAt)
                        CordnMessageReferences.PinOp.REMOVE -> pins.remove(refs.pinTarget.id)
                    }
                }
                refs.react?.let { t ->
                    val emoji = env.body ?: return@let
                    // The emoji's set is keyed by member, so the same member reacting twice with
                    // one emoji counts once.
                    reactions.getOrPut(t.id) { HashMap() }.getOrPut(emoji) { LinkedHashSet() } += env.pubKey
                }
            }
            // Runs after the replay, so a deleted message loses its pin even if it was pinned
            // after the deletion.
            deleted.forEach { pins.remove(it) }
            return CordnAnnotationIndex(original, edits, deleted, pins, reactions)
        }
    }
}
