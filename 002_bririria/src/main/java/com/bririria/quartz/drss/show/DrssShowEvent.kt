/*
 * Models an addressable kind-30105 show whose content is the settings JSON, with helpers that read
 * its name and on-air status from tags. The build function writes only the d and title tags; the
 * status tag is added or replaced separately through the builder extension. When showName finds an
 * edited name in the alt tag, that name wins over the title tag.
 */
package com.bririria.quartz.drss.show

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip51Lists.tags.TitleTag
import com.bririria.quartz.utils.TimeUtils

/**
 * A DRSS **show** (kind `30105`, addressable; no document gives it): the show's settings JSON as
 * content, its name as a `title` tag (an edit writes it into the settings and the `alt`) and a `status` tag
 * (`retired` takes it off the air).
 */
@Immutable
class DrssShowEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig) {
    /** The name an edit writes into the `alt` ("Podcast show: name"), else the `title` tag that [build] writes. */
    fun showName(): String? {
        // Only an alt tag starting with the prefix counts. For example, alt "Podcast show:
        // Morning" gives "Morning". Any other alt value is ignored.
        val edited = tags.firstOrNull { it.size >= 2 && it[0] == "alt" && it[1].startsWith(ALT_PREFIX) }?.get(1)?.removePrefix(ALT_PREFIX)
        // A blank result from either source becomes null. An edited name that is blank does not
        // fall back to the title tag, because the elvis operator only catches a missing alt.
        return (edited ?: tags.firstNotNullOfOrNull(TitleTag::parse))?.ifBlank { null }
    }

    /**
     * Reads the first status tag that has a value. Later status tags are never consulted.
     */
    fun status(): String? = tags.firstOrNull { it.size >= 2 && it[0] == STATUS }?.get(1)

    /**
     * A show with no status tag, or with any value other than exactly retired, counts as active.
     */
    fun isActive(): Boolean = status() != RETIRED

    companion object {
        const val KIND = 30105
        const val STATUS = "status"
        const val RETIRED = "retired"
        private const val ALT_PREFIX = "Podcast show: "

        fun build(
            dTag: String,
            name: String,
            settings: String,
            createdAt: Long = TimeUtils.now(),
        ): EventTemplate<DrssShowEvent> =
            eventTemplate(KIND, settings, createdAt) {
                // The status tag is not written here. A new show therefore reads as active until a
                // status is set.
                dTag(dTag)
                add(TitleTag.assemble(name))
            }
    }
}

/** Replaces the show's `status` tag. */
fun TagArrayBuilder<DrssShowEvent>.status(status: String) =
    remove(DrssShowEvent.STATUS).add(arrayOf(DrssShowEvent.STATUS, status))
