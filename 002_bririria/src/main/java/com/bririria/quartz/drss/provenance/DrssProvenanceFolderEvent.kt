package com.bririria.quartz.drss.provenance

import androidx.compose.runtime.Immutable
import com.bririria.quartz.drss.onlyAddressesOfKinds
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.hints.AddressHintProvider
import com.bririria.quartz.nip01Core.hints.types.AddressHint
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.signers.update
import com.bririria.quartz.nip01Core.tags.aTag.ATag
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip50Search.IndexableFieldVisitor
import com.bririria.quartz.nip50Search.SearchableEvent
import com.bririria.quartz.utils.TimeUtils

/**
 * A kind `30104` **provenance folder** — a list that references provenance records
 * (kind 31985) or other provenance folders (kind 30104) through `"a"` tags, keyed by
 * a `d` slug, with an optional `title`.
 */
@Immutable
class DrssProvenanceFolderEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig),
    AddressHintProvider,
    SearchableEvent {
    /** The folder's display title (a `title` tag), or null if untitled. */
    fun title() = tags.title()

    /** The folder's children — each an `a`-addressed reference to another folder or a record. */
    fun children() = tags.children()

    /** Just the child addresses as `kind:pub:d` strings. */
    fun childAddressIds() = tags.childAddressIds()

    /**
     * An untitled folder indexes as an empty string rather than failing.
     */
    override fun indexableContent(): String = title().orEmpty()

    override fun forEachIndexableField(visitor: IndexableFieldVisitor) {
        // Receives null when the folder has no `title` tag.
        visitor.visit(title())
    }

    override fun addressHints(): List<AddressHint> =
        tags.mapNotNull {
            // Hints come from every tag that parses as an `a` hint. Tags that don't parse are
            // dropped, so an empty list means no usable references.
            ATag.parseAsHint(it)
        }

    /**
     * Only `a` values that parse as valid addresses count. Malformed child references never appear
     * as links.
     */
    override fun linkedAddressIds(): List<String> = childAddressIds()

    companion object {
        const val KIND = 30104

        /** The kinds a folder's `a` references may point at — records or folders. */
        private val CHILD_KINDS = intArrayOf(31985, KIND)

        /** True if the folder's `a` tags only point at record or folder kinds. */
        fun isProvenanceFolder(tags: Array<Array<String>>): Boolean = tags.onlyAddressesOfKinds(CHILD_KINDS)

        /** Start building a provenance folder ([dTag] slug, display title, children). */
        fun build(
            dTag: String,
            title: String,
            children: List<ATag>,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<DrssProvenanceFolderEvent>.() -> Unit = {},
        ): EventTemplate<DrssProvenanceFolderEvent> =
            eventTemplate(KIND, "", createdAt) {
                // The `d` slug is written first. Changing it gives a different address, so the
                // result is a separate folder rather than an edit.
                dTag(dTag)
                title(title)
                children(children)
                // This runs last, so any tags it adds follow the `d`, title and child tags.
                initializer()
            }

        /**
         * Add [child] to an existing folder, unless its `"a"` value is already listed.
         */
        fun addChild(
            earlier: DrssProvenanceFolderEvent,
            child: ATag,
            createdAt: Long = TimeUtils.now(),
        ) = earlier.update(createdAt) {
            // Uniqueness is judged on the `"a"` value, so adding a child twice leaves one
            // reference.
            addUniqueValueIfNew(child.toATagArray())
        }

        /**
         * Remove the `"a"` reference to [child] from an existing folder.
         */
        fun removeChild(
            earlier: DrssProvenanceFolderEvent,
            child: Address,
            createdAt: Long = TimeUtils.now(),
        ) = earlier.update(createdAt) {
            // Matched on the `kind:pub:d` string from [child]; other tag fields play no part.
            remove("a", child.toValue())
        }
    }
}
