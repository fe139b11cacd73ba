/*
 * Describes three ways the host can wrap content, as flags plus an optional CSP, and derives from
 * a NIP-5D manifest what a launch gets. declaredCapabilities turns a napplet's requires list into
 * capabilities. unsupportedRequired and exposedDomains sort manifest domains by whether the host
 * knows them. NappletArtifactPolicy checks the published artifact hash.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.quartz.nip5aStaticWebsites.aggregateHash
import com.bririria.quartz.nip5aStaticWebsites.tags.PathTag
import com.bririria.quartz.nip5dNapplets.NappletManifest

/** How the host wraps what it runs: which origin it gets, what it may reach and which API it sees. */
enum class HostProfile(
    /** The origin is the account's own (storage never leaks between accounts). */
    val ownsOrigin: Boolean,
    /** A clicked web link opens in the user's browser. */
    val opensLinks: Boolean,
    /** The page gets a NIP-07 `window.nostr` over the bridge. */
    val injectsNip07: Boolean,
    /** Requests off the app's origin go to the network instead of being refused. */
    val allowsOffOrigin: Boolean,
    /** The Content-Security-Policy of the app's own files, when the profile sets one. */
    val appCsp: String?,
) {
    /** A NIP-5D napplet: one self-contained page, no network but the bridge. */
    NAPPLET(true, true, false, false, "default-src 'self' 'unsafe-inline' 'unsafe-eval' data: blob:; connect-src 'none'"),

    /** A NIP-5A site: its pages and whatever they load from the web, with NIP-07. */
    WEBSITE(false, true, true, true, null),

    /** A webxdc app: offline, its own zip only. */
    WEBXDC(true, false, false, false, "default-src 'self' 'unsafe-inline' 'unsafe-eval' data: blob:; connect-src 'self' data: blob:"),
    /**
     * The semicolon ends the entries so the member function can follow.
     */
    ;

    /** The capabilities a launch of this profile holds: a napplet's are those it requires. */
    fun declaredCapabilities(requires: List<String>): Set<NappletCapability> =
        when (this) {
            // Unknown wire names are dropped, duplicates collapse, and LinkedHashSet keeps
            // manifest order; e.g. ["relay", "bogus", "RELAY"] gives {RELAY}.
            NAPPLET -> requires.mapNotNullTo(LinkedHashSet()) { NappletCapability.fromWire(it) }
            // A website gets this fixed set whatever requires says.
            WEBSITE -> setOf(NappletCapability.IDENTITY, NappletCapability.SIGNER, NappletCapability.RELAY)
            // A webxdc app gets no capabilities at all.
            WEBXDC -> emptySet()
        }
}

/** Domains the host serves besides the capabilities: intents and inter-napplet messages. */
private val BRIDGE_DOMAINS = setOf("intent", "inc")

/**
 * Known means it names a capability (case and surrounding spaces ignored) or exactly matches a
 * bridge domain; e.g. " Storage " and "intent" pass, "foo" does not.
 */
private fun known(domain: String) = NappletCapability.fromWire(domain) != null || domain in BRIDGE_DOMAINS

/** The domains a manifest requires that this host cannot give. */
fun unsupportedRequired(manifest: NappletManifest): List<String> = manifest.required().filterNot(::known)

/** The domains the napplet will see: what it requires or may use, and the host serves. */
fun exposedDomains(manifest: NappletManifest): List<String> = (manifest.required() + manifest.optional()).filter(::known).distinct()

/** NIP-5D's artifact rule: one `/index.html` whose aggregate hash is the manifest's `x`. */
object NappletArtifactPolicy {
    fun verifiedArtifactHash(
        paths: List<PathTag>,
        artifact: String?,
    ): String? {
        // Null unless there is exactly one path tag; none or two both fail.
        val single = paths.singleOrNull() ?: return null
        // That one path must be exactly "/index.html", and an artifact must be given.
        if (single.path != "/index.html" || artifact == null) return null
        // Lowercases the artifact before comparing, so an uppercase hex value still matches, and a
        // match is returned in lowercase.
        return artifact.lowercase().takeIf { it == aggregateHash(paths) }
    }
}
