package com.bririria.quartz.openagents.nipExtExtensions.release

import androidx.compose.runtime.Immutable

import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.TagArrayBuilder
import com.bririria.quartz.nip01Core.hints.AddressHintProvider
import com.bririria.quartz.nip01Core.hints.EventHintProvider
import com.bririria.quartz.nip01Core.hints.types.AddressHint
import com.bririria.quartz.nip01Core.hints.types.EventIdHint
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip50Search.IndexableFieldVisitor
import com.bririria.quartz.nip50Search.SearchableEvent
import com.bririria.quartz.openagents.core.ArtifactRef
import com.bririria.quartz.openagents.core.EventRef
import com.bririria.quartz.openagents.core.OaIds
import com.bririria.quartz.openagents.core.OaMarkerTag
import com.bririria.quartz.openagents.core.oaMarkersWith
import com.bririria.quartz.openagents.core.PackageId
import com.bririria.quartz.openagents.nipExtExtensions.ExtRecordType
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils

import java.util.concurrent.CancellationException

import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject

/**
 * One package release (`3184`): a `package` id made of a root and a slug, a `version` label, and
 * the `manifest` artifact. Plus an optional `fee_msat` and `payout`, and free-form `meta`.
 */
@Immutable
class ExtensionReleaseEvent(
    id: String,
    pubKey: String,
    createdAt: Long,
    tags: Array<Array<String>>,
    content: String,
    sig: String,
) : Event(id, pubKey, createdAt, KIND, tags, content, sig),
    AddressHintProvider,
    EventHintProvider,
    SearchableEvent {
    @Transient
    private var cachedRelease: ExtensionRelease? = null

    fun release(): ExtensionRelease? {
        cachedRelease?.let { return it }

        // Content that cannot be a JSON object is rejected here without throwing or logging.
        if (!content.startsWith("{")) return null

        return try {
            // Only a successful parse is cached. A failed parse leaves the cache null, so every
            // later call parses and logs again.
            ExtensionRelease.parse(content).also { cachedRelease = it }
        } catch (e: Exception) {
            // Coroutine cancellation must propagate, so it is rethrown rather than logged and
            // turned into a null result.
            if (e is CancellationException) throw e
            Log.w(TAG, "Content parse error on ${this.id}", e)
            null
        }
    }

    fun packageId(): PackageId? = release()?.parsedPackage()

    fun packageSlug(): String? = packageId()?.slug

    fun version(): String? = release()?.version?.takeIf { it.isNotBlank() }

    fun manifest(): ArtifactRef? = release()?.manifest

    /** The fee in msat; 0 when absent. */
    fun feeMsat(): Long = release()?.feeMsat ?: 0L

    fun payout(): String? = release()?.payout?.takeIf { it.isNotBlank() }

    override fun addressHints(): List<AddressHint> = emptyList()

    override fun linkedAddressIds(): List<String> = listOfNotNull(listingAddress()?.toValue())

    override fun eventHints(): List<EventIdHint> = emptyList()

    /**
     * A manifest reference that is not well-formed contributes no linked id.
     */
    override fun linkedEventIds(): List<String> = listOfNotNull(manifest()?.event?.takeIf { it.isWellFormed() }?.id)

    fun toEventRef(): EventRef = EventRef(id, pubKey, kind)

    /** The identity this release belongs to, or null if it points at someone else's. */
    fun listingAddress(): Address? {
        // Unlike isConsistent, this only checks the root, not the tag markers or body
        // well-formedness.
        val pkg = packageId() ?: return null
        // A release can only publish into its own package. A `root` that isn't ours is a release by
        // a stranger asserting somebody else's identity — ignore it.
        if (pkg.root != pubKey) return null
        return Address(30184, pkg.root, pkg.slug)
    }

    /**
     * A release is only what it claims to be if its tags and body agree: exactly one `oa:ext:` marker
     * family and it is `release`, the body is well-formed, and its `root` is this event's author.
     */
    fun isConsistent(): Boolean {
        val families = oaMarkersWith(tags, EXT_MARKER_PREFIX)
        // Exactly one `oa:ext:` family is allowed. An event that also carries another family's
        // marker is rejected even if `release` is among them.
        if (families.size != 1 || families[0] != MARKER) return false

        val body = release() ?: return false
        if (!body.isWellFormed()) return false
        // A body whose package id does not parse also fails here, since null never equals the
        // author key.
        if (body.parsedPackage()?.root != pubKey) return false

        return true
    }

    /**
     * Missing parts are dropped. Slug "foo" with no version gives "foo", with no trailing newline.
     */
    override fun indexableContent(): String = listOfNotNull(packageSlug(), version()).joinToString("\n")

    override fun forEachIndexableField(visitor: IndexableFieldVisitor) {
        // A false return from the visitor stops the walk, so the version is not visited.
        if (!visitor.visit(packageSlug())) return
        visitor.visit(version())
    }

    companion object {
        const val KIND = 3184

        /** NIP-31 fallback summary for this kind, so a client that doesn't know it can still say what it found. */
        const val ALT = "OpenAgents package release"

        /** The `release` record marker. */
        val MARKER: String = ExtRecordType.marker("release")

        private const val TAG = "ExtensionReleaseEvent"
        private const val EXT_MARKER_PREFIX = "oa:ext:"

        /**
         * Rules enforced here:
         *  - `slug` is a package slug
         *  - a `version` label is not empty and has no whitespace
         *  - no negative `feeMsat`
         *  - a non-zero `feeMsat` needs a non-blank `payout`
         *
         * [initializer] adds tags.
         */
        fun build(
            root: String,
            slug: String,
            version: String,
            manifest: ArtifactRef,
            feeMsat: Long? = null,
            payout: String? = null,
            meta: JsonObject? = null,
            createdAt: Long = TimeUtils.now(),
            initializer: TagArrayBuilder<ExtensionReleaseEvent>.() -> Unit = {},
        ): EventTemplate<ExtensionReleaseEvent> {
            // Root is not compared with the signer here. A template signed by another key yields a
            // release whose listingAddress() is null.
            require(OaIds.isSlug(slug)) { "Not a package slug: $slug" }
            require(version.isNotEmpty() && !version.any { it.isWhitespace() }) { "Not a version label: $version" }
            // A null fee counts as zero for these checks but is stored as null. feeMsat() reports
            // 0 either way.
            require((feeMsat ?: 0L) >= 0) { "Negative fee" }
            // A fee needs somewhere to go.
            require((feeMsat ?: 0L) == 0L || !payout.isNullOrBlank()) { "A fee needs a payout" }

            val release =
                ExtensionRelease(
                    packageId = OaIds.packageId(root, slug),
                    version = version,
                    manifest = manifest,
                    feeMsat = feeMsat,
                    payout = payout,
                    meta = meta,
                )

            val content = release.toJson()
            val tags =
                TagArrayBuilder<ExtensionReleaseEvent>()
                    .apply {
                        // The marker is added before the initializer runs, so every built template
                        // carries it whatever the initializer adds.
                        add(OaMarkerTag.assemble(MARKER))
                        initializer()
                    }.build()

            return EventTemplate(createdAt, KIND, tags, content)
        }
    }
}
