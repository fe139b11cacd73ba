/*
 * Reads and rewrites the single picture tag of a DRSS list or folder event.
 */
package com.bririria.quartz.drss

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.update
import com.bririria.quartz.utils.TimeUtils

/** The picture of a DRSS list or folder: one `["image", url, "WxH"?]` tag, as NIP-51 sets carry. */
object DrssListPicture {
    /**
     * The same tag name that NIP-51 sets use for their picture.
     */
    const val TAG_NAME = "image"

    /**
     * The URL of the first `image` tag with a non-blank value. Blank entries are skipped, not
     * returned.
     */
    fun image(tags: Array<Array<String>>): String? = tags.firstOrNull { it.size >= 2 && it[0] == TAG_NAME && it[1].isNotBlank() }?.get(1)

    /** The next version of [event] with [image] as its only picture. */
    fun set(
        event: Event,
        image: String,
        dim: String?,
        createdAt: Long = TimeUtils.now(),
    ): EventTemplate<Event> =
        event.update(createdAt) {
            // Removes every existing `image` tag first, so the new version carries exactly one.
            remove(TAG_NAME)
            // The dimension goes in only when given, for example ["image", url, "640x480"] or just
            // ["image", url].
            add(arrayOf(TAG_NAME, image) + listOfNotNull(dim))
        }
}
