package com.bririria.quartz.nip01Core.core

/**
 * Builds the event class of each kind from its fields, so a parsed or signed event comes back as
 * the type its kind has in this program. Kinds without a class of their own stay plain [Event]s.
 */
object EventFactory {
    fun create(
        id: HexKey,
        pubKey: HexKey,
        createdAt: Long,
        kind: Int,
        tags: TagArray,
        content: String,
        sig: HexKey,
    ): Event =
        when (kind) {
            else -> Event(id, pubKey, createdAt, kind, tags, content, sig)
        }
}
