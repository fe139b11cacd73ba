package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.napplet.webxdc.WebxdcApp
import com.bririria.quartz.nip01Core.core.AddressableEvent
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.verify
import com.bririria.quartz.nip5aStaticWebsites.NamedSiteEvent
import com.bririria.quartz.nip5aStaticWebsites.RootSiteEvent
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import com.bririria.quartz.nip5dNapplets.NappletManifest
import com.bririria.quartz.nip5dNapplets.named.NamedNappletEvent
import com.bririria.quartz.nipB7Blossom.BlossomServersEvent

/**
 * A ready-to-run napplet, site or webxdc app: its identity, host profile, declared capabilities,
 * and the files and servers to load it from.
 */
class NappletLaunch(
    val identity: NappletIdentity,
    val profile: HostProfile,
    val declared: Set<NappletCapability>,
    val requires: List<String>,
    val title: String,
    val paths: List<PathTag>,
    val servers: List<String>,
    /** Set only for a webxdc launch ([fromWebxdc]). */
    val webxdc: WebxdcLaunch? = null,
) {
    /** The declared capabilities' names, lowercased and deduplicated. */
    val declaredDomains: List<String> = declared.map { it.name.lowercase() }.distinct()

    /**
     * Same launch with the given instanceId and inline set; all other fields are shared, not
     * copied.
     */
    fun inline(instanceId: String): NappletLaunch =
        NappletLaunch(
            identity = identity.copy(instanceId = instanceId, inline = true),
            profile = profile,
            declared = declared,
            requires = requires,
            title = title,
            paths = paths,
            servers = servers,
            webxdc = webxdc,
        )

    companion object {
        /** Prefixes the placeholder identifiers of webxdc apps. */
        const val WEBXDC_IDENTIFIER_PREFIX = "webxdc:"

        // The given copy of an addressable manifest can be stale: resolve the newest version
        // known to the local cache.
        fun newestKnown(manifest: NappletManifest): NappletManifest {
            // Only addressable manifests can have a newer version in the cache; any other manifest
            // is returned unchanged.
            val event = manifest as? AddressableEvent ?: return manifest
            val address = event.address() ?: return manifest
            // A cached event that is not a manifest is ignored.
            val known = LocalCache.getAddressableNoteIfExists(address)?.event as? NappletManifest
            return known?.let { newerOf(manifest, it) } ?: manifest
        }

        // The newer event wins; on equal timestamps the lower id wins.
        fun newerOf(
            a: NappletManifest,
            b: NappletManifest,
        ): NappletManifest {
            // A manifest that is not an Event cannot be compared, so the other one wins; if
            // neither is an Event, b is returned.
            val ea = a as? Event ?: return b
            val eb = b as? Event ?: return a
            return when {
                ea.createdAt != eb.createdAt -> if (ea.createdAt > eb.createdAt) a else b
                // Ties on time go to the lower id, and equal ids to a, so the choice does not
                // depend on argument order.
                ea.id <= eb.id -> a
                else -> b
            }
        }

        /**
         * Builds a launch from the newest known copy of a manifest: it must verify, be by
         * [authorPubKey] and carry [identifier] when those are given, be valid, require no
         * unsupported domains, and point at one artifact with a verified hash.
         */
        fun fromManifest(
            embedded: NappletManifest,
            authorPubKey: String? = null,
            identifier: String? = null,
        ): Result<NappletLaunch> =
            runCatching {
                // The cached copy can replace the embedded one, so the checks below run on the
                // copy that is actually launched.
                val manifest = newestKnown(embedded)
                val event = manifest as? Event ?: error("Not a manifest event")
                // Checked before the author comparison, so a forged pubKey cannot satisfy it.
                require(event.verify()) { "The manifest's signature does not verify" }
                if (authorPubKey != null) {
                    require(event.pubKey == authorPubKey) { "The manifest is not by its author" }
                }
                require(manifest.isValid()) { "Invalid NIP-5D manifest" }
                // A manifest that is not named gets the empty identifier, so a caller checking one
                // must pass "".
                val resolvedIdentifier = (manifest as? NamedNappletEvent)?.identifier().orEmpty()
                if (identifier != null) {
                    require(identifier == resolvedIdentifier) { "Manifest identifier mismatch" }
                }
                val unsupported = unsupportedRequired(manifest)
                require(unsupported.isEmpty()) { "Unavailable required NAP domains: $unsupported" }
                // A missing artifact file gives an empty list instead of null.
                val paths = listOfNotNull(manifest.artifactFile())
                // NIP-5D requires exactly one index path and a verifiable hash matching its x tag.
                val artifact =
                    requireNotNull(NappletArtifactPolicy.verifiedArtifactHash(paths, manifest.artifact())) {
                        "NIP-5D requires one self-contained /index.html with a valid artifact hash matching its x tag."
                    }
                val requires = exposedDomains(manifest)
                NappletLaunch(
                    identity =
                        NappletIdentity(
                            authorPubKey = event.pubKey,
                            identifier = resolvedIdentifier,
                            aggregateHash = artifact,
                            manifestKind = event.kind,
                            manifestEventId = event.id,
                        ),
                    profile = HostProfile.NAPPLET,
                    declared = HostProfile.NAPPLET.declaredCapabilities(requires),
                    requires = requires,
                    title = manifest.title()?.takeIf { it.isNotBlank() } ?: resolvedIdentifier.ifBlank { "Napplet" },
                    paths = paths,
                    servers = withAuthorServers(manifest.servers(), event.pubKey),
                )
            }

        /**
         * Builds a launch from a verified NIP-5A root or named site event, adding the author's
         * Blossom servers to the site's own.
         */
        fun fromSite(event: Event): Result<NappletLaunch> =
            runCatching {
                require(event.verify()) { "The site's signature does not verify" }
                // Packs each site kind into a four-element list so one destructuring covers both;
                // a root site has the empty identifier. The element types are lost, hence the
                // casts below.
                val (identifier, paths, servers, title) =
                    when (event) {
                        is RootSiteEvent -> listOf("", event.paths(), event.servers(), event.title())
                        is NamedSiteEvent -> listOf(event.identifier(), event.paths(), event.servers(), event.title())
                        else -> throw IllegalArgumentException("Not a NIP-5A site")
                    }
                // Restores the element type that the mixed list erased.
                @Suppress("UNCHECKED_CAST")
                val declared = paths as List<PathTag>
                @Suppress("UNCHECKED_CAST")
                val hosts = servers as List<String>
                // A site without files is rejected, since there is nothing to load.
                require(declared.isNotEmpty()) { "The site lists no files" }
                NappletLaunch(
                    identity =
                        NappletIdentity(
                            authorPubKey = event.pubKey,
                            identifier = identifier as String,
                            aggregateHash = null,
                        ),
                    profile = HostProfile.WEBSITE,
                    declared = HostProfile.WEBSITE.declaredCapabilities(emptyList()),
                    requires = emptyList(),
                    title = (title as String?)?.takeIf { it.isNotBlank() }
                        ?: identifier.takeIf { it.isNotBlank() }
                        ?: "nsite",
                    paths = declared,
                    servers = withAuthorServers(hosts, event.pubKey),
                )
            }

        /**
         * Appends the author's cached Blossom server list, if any, to [servers], without duplicates.
         */
        private fun withAuthorServers(
            servers: List<String>,
            author: String,
        ): List<String> {
            // Any failure building the address or reading the cache just means no extra servers;
            // it never fails the launch.
            val authorServers =
                runCatching {
                    val address = BlossomServersEvent.createAddressTag(author)
                    (LocalCache.getAddressableNoteIfExists(address)?.event as? BlossomServersEvent)?.servers()
                }.getOrNull().orEmpty()
            // The event's own servers come first, and distinct keeps the first occurrence of each.
            return (servers + authorServers).distinct()
        }

        /**
         * Builds a launch for a webxdc app posted by [poster], under a placeholder identifier
         * scoped to the app's instance in [postId].
         */
        fun fromWebxdc(
            app: WebxdcApp,
            postId: String,
            poster: String,
            selfPubKey: String,
            selfName: String,
        ): NappletLaunch =
            NappletLaunch(
                identity =
                    NappletIdentity(
                        authorPubKey = poster,
                        identifier = WEBXDC_IDENTIFIER_PREFIX + app.instance(postId),
                        aggregateHash = app.hash,
                    ),
                profile = HostProfile.WEBXDC,
                declared = HostProfile.WEBXDC.declaredCapabilities(emptyList()),
                requires = emptyList(),
                title = app.title ?: app.url.substringBefore('?').substringAfterLast('/').ifBlank { "webxdc" },
                paths = emptyList(),
                servers = withAuthorServers(emptyList(), poster),
                webxdc =
                    WebxdcLaunch(
                        url = app.url,
                        hash = app.hash,
                        selfAddr = WebxdcApp.selfAddr(selfPubKey, poster, app.instance(postId)),
                        selfName = selfName,
                        isAppSender = poster == selfPubKey,
                    ),
            )
    }
}
