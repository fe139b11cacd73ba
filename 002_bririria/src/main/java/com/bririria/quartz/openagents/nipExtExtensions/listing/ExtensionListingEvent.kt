package com.bririria.quartz.openagents.nipExtExtensions.listing

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.BaseAddressableEvent
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.hints.EventHintProvider
import com.bririria.quartz.nip01Core.hints.types.EventIdHint
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.dTag.dTag
import com.bririria.quartz.nip50Search.IndexableFieldVisitor
import com.bririria.quartz.nip50Search.SearchableEvent
import com.bririria.quartz.openagents.core.EventRef
import com.bririria.quartz.openagents.core.OaIds
import com.bririria.quartz.openagents.core.OaMarkerTag
import com.bririria.quartz.openagents.core.PackageId
import com.bririria.quartz.openagents.core.oaMarkersWith
import com.bririria.quartz.openagents.nipExtExtensions.ExtRecordType
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.CancellationException
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

/**
 * `/30184` — the package listing card.
 *
 * Addressable by `(30184, pubkey, d)`, where `d` is the package slug. The
 * `content` is the JSON of an [ExtensionListing].
 */
@Immutable
class ExtensionListingEvent(
    id: HexKey,
    pubKey: HexKey,
    createdAt: Long,
    tags: TagArray,
    content: String,
    sig: HexKey,
) : BaseAddressableEvent(id, pubKey, createdAt, KIND, tags, content, sig),
    EventHintProvider,
    SearchableEvent {
    /**
     * Holds only a successful parse, so a malformed body is parsed again on every call.
     */
    @Transient private var cachedListing: ExtensionListing? = null

    /**
     * Parsed `content` JSON, or null when it does not parse. The event is
     * still stored; a malformed card just has no body to show.
     */
    fun listing(): ExtensionListing? {
        cachedListing?.let { return it }
        // Anything not starting with "{" returns null without parsing, including content with
        // leading whitespace.
        if (!content.startsWith("{")) return null

        return try {
            ExtensionListing.parse(content).also { cachedListing = it }
        } catch (e: Exception) {
            // Cancellation is rethrown so it is never logged and swallowed as a parse failure.
            if (e is CancellationException) throw e
            Log.w(TAG, "Content parse error on ${id}", e)
            null
        }
    }

    /** The `d` tag — the package slug. */
    fun slug(): String = dTag()

    /** The typed parse of `packageId`, or null when it does not form a valid `<P>/<slug>`. */
    fun packageId(): PackageId? = listing()?.parsedPackage()

    /** The display name, blank to null. */
    fun title(): String? = listing()?.title?.takeIf { it.isNotBlank() }

    /** Blank to null, so callers branch on null rather than blank. */
    fun description(): String? = listing()?.description?.takeIf { it.isNotBlank() }

    /**
     * An unparseable body counts as not published.
     */
    fun isPublished(): Boolean = listing()?.isPublished() == true

    /**
     * An unparseable body counts as not hidden.
     */
    fun isHidden(): Boolean = listing()?.isHidden() == true

    /**
     * The release pointer, only when it is well formed and references a
     * kind 3184 release.
     */
    fun release(): com.bririria.quartz.openagents.core.EventRef? =
        listing()?.release?.takeIf { it.isWellFormed() && it.kind == 3184 }

    /**
     * The listing rules: exactly one `oa:ext:` marker, which is the
     * `listing` one, a body that passes [ExtensionListing.isWellFormed],
     * whose `packageId` root IS the publisher (`pubKey`), whose `slug` equals
     * the `d` tag, and whose `release` pointer (when present) references the
     * same publisher and kind 3184.
     */
    fun isConsistent(): Boolean {
        val markers = oaMarkersWith(tags, EXT_MARKER_PREFIX)
        // A second `oa:ext:` marker of any type fails the card, even alongside the listing marker.
        if (markers.size != 1 || markers[0] != MARKER) return false
        val body = listing() ?: return false
        if (!body.isWellFormed()) return false
        val pkg = body.parsedPackage() ?: return false
        // The signer must own the package root, and the body slug must match the address `d` tag.
        if (pkg.root != pubKey || pkg.slug != dTag()) return false
        // A listing without a release pointer, as built by buildHidden, is still consistent.
        val release = body.release ?: return true
        return release.pubkey == pubKey &&
            release.kind == 3184
    }

    /**
     * Title, then description, then slug (blank ones skipped), one per line.
     */
    override fun indexableContent(): String =
        listOfNotNull(
            title(),
            description(),
            slug().takeIf { it.isNotBlank() },
        ).joinToString("\n")

    /**
     * Same order as indexableContent; stops as soon as the visitor returns false.
     */
    override fun forEachIndexableField(visitor: IndexableFieldVisitor) {
        if (visitor.visit(title())) {
        } else {
            return
        }
        if (visitor.visit(description())) {
        } else {
            return
        }
        // A blank slug is passed to the visitor as null.
        visitor.visit(slug().takeIf { it.isNotBlank() })
    }

    /**
     * This card offers no relay hints for the events it links to.
     */
    override fun eventHints(): List<EventIdHint> = emptyList()

    /** The release this card points at, when there is a valid one. */
    override fun linkedEventIds(): List<HexKey> =
        listOfNotNull(
            release()?.id,
        )

    /**
     * Uses the SearchableEvent default separator.
     */
    override fun indexableSeparator(): String = super<SearchableEvent>.indexableSeparator()

    companion object {
        // The address is (30184, pubkey, d), with the slug as `d`.
        const val KIND = 30_184
        const val ALT = "OpenAgents package listing"

        val MARKER = ExtRecordType.marker(ExtRecordType.LISTING)
        private const val TAG = "ExtensionListingEvent"
        private const val EXT_MARKER_PREFIX = "oa:ext:"

        /**
         * A published listing (status=published, carrying its release
         * pointer).
         */
        fun build(
            root: HexKey,
            slug: String,
            release: com.bririria.quartz.openagents.core.EventRef,
            title: String,
            description: String,
            meta: JsonObject? = null,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<ExtensionListingEvent>.() -> Unit = {},
        ) = build(root, slug, "published", release, title, description, meta, createdAt, initializer)

        /**
         * A hidden listing (status=hidden). `release` is omitted.
         */
        fun buildHidden(
            root: HexKey,
            slug: String,
            title: String,
            description: String,
            meta: JsonObject? = null,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<ExtensionListingEvent>.() -> Unit = {},
        ) = build(root, slug, "hidden", release = null, title, description, meta, createdAt, initializer)

        private fun build(
            root: HexKey,
            slug: String,
            status: String,
            release: com.bririria.quartz.openagents.core.EventRef?,
            title: String,
            description: String,
            meta: JsonObject?,
            createdAt: Long,
            initializer: TagArrayBuilder<ExtensionListingEvent>.() -> Unit,
        ): EventTemplate<ExtensionListingEvent> {
            // Throws IllegalArgumentException before any body or template is made.
            require(OaIds.isSlug(slug)) { "Not a package slug: $slug" }

            // The package root is always the given root, which must match the signing key for
            // isConsistent to pass.
            val body =
                ExtensionListing(
                    packageId = OaIds.packageId(root, slug),
                    state = status,
                    release = release,
                    title = title,
                    description = description,
                    meta = meta,
                )

            return eventTemplate(KIND, body.toJson(), createdAt) {
                // dTag(slug) first, then the listing marker.
                dTag(slug)
                // Extra `oa:ext:` markers added by the initializer make isConsistent return false.
                add(OaMarkerTag.assemble(MARKER))
                initializer()
            }
        }
    }
}
