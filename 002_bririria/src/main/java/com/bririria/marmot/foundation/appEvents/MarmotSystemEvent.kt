/*
 * Builds and reads the tags of kind-1210 system events. tags writes type, then an optional p and
 * name, and fromAppEvent reads the same tags back. An unknown or missing type yields null.
 */
package com.bririria.marmot.foundation.appEvents

/** What a system event (kind 1210) tells the group; its `type` tag carries [tag]. */
enum class MarmotSystemType(
    val tag: String,
) {
    MEMBER_ADDED("member_added"),
    MEMBER_REMOVED("member_removed"),
    MEMBER_LEFT("member_left"),
    ADMIN_ADDED("admin_added"),
    ADMIN_REMOVED("admin_removed"),
    GROUP_RENAMED("group_renamed"),
    GROUP_AVATAR_CHANGED("group_avatar_changed"),
    GROUP_DISBANDED("group_disbanded"),
}

/**
 * A system event (kind 1210, this program's choice): the [actor] who did it (the sender), the
 * [subject] it was done to (`p` tag), a new [name] (`name` tag) and a plain [text] fallback (content).
 */
class MarmotSystemEvent(
    val systemType: MarmotSystemType,
    val actor: String?,
    val subject: String?,
    val name: String?,
    val text: String,
) {
    companion object {
        const val KIND = 1210

        /**
         * The type tag always comes first; p and name appear only when non-null.
         */
        fun tags(
            type: MarmotSystemType,
            subject: String? = null,
            name: String? = null,
        ): Array<Array<String>> = listOfNotNull(arrayOf("type", type.tag), subject?.let { arrayOf("p", it) }, name?.let { arrayOf("name", it) }).toTypedArray()

        /** Null unless [event] is a kind-1210 event with a known `type`. */
        fun fromAppEvent(event: MarmotAppEvent?): MarmotSystemEvent? {
            if (event == null || event.kind != KIND) return null
            // A missing type tag compares null with every tag string, so it finds nothing.
            val type = MarmotSystemType.entries.firstOrNull { it.tag == event.tagValue("type") } ?: return null
            // An empty pubKey becomes a null actor; the first p and name tags are used.
            return MarmotSystemEvent(type, event.pubKey.ifEmpty { null }, event.tagValue("p"), event.tagValue("name"), event.content)
        }
    }
}
