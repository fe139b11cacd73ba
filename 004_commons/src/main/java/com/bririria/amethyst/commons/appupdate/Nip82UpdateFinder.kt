package com.bririria.amethyst.commons.appupdate

import com.bririria.quartz.experimental.nip82SoftwareApps.asset.SoftwareAssetEvent
import com.bririria.quartz.experimental.nip82SoftwareApps.release.isNip82SoftwareRelease
import com.bririria.quartz.experimental.nip82SoftwareApps.shared.Nip82VersionComparator
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.verify
import com.bririria.quartz.nip51Lists.releaseArtifactSet.ReleaseArtifactSetEvent

/**
 * Turns the app's own published NIP-82 release sets into an update decision.
 *
 * A release or asset is honored only when it is published by [publisher] for [appId] and its
 * signature verifies.
 *
 * Pure and relay-agnostic: [find] folds in whatever events the caller fetched (from one relay or many)
 * and returns an [AvailableUpdate] if any released version is newer than the current one. Relays are
 * considered untrusted throughout -- a forged event simply fails to verify and is skipped, never honored.
 */
class Nip82UpdateFinder(
    private val appId: String = "com.bririria.amethyst.desktop",
    private val publisher: String = "aa9047325603dacd4f8142093567973566de3b1e20a89557b728c3be4c6a844b",
) {
    /**
     * @param releases `kind:30063` candidates gathered from any number of relays (unordered, may contain
     *   duplicates, forgeries, or other apps' releases).
     * @param assets `kind:3063` candidates referencing some of those releases.
     */
    fun find(
        currentVersion: String,
        target: UpdateTarget,
        releases: List<Event>,
        assets: List<Event>,
    ): AvailableUpdate? {
        // Null when no verified release from this publisher is newer than currentVersion; assets
        // are never looked at then.
        val release = newestRelease(currentVersion, target, releases) ?: return null
        return update(release, target, assets)
    }

    /**
     * The newest authored, verified, newer-than-current, correct-channel/platform release in [releases], or
     * null.
     */
    fun newestRelease(
        currentVersion: String,
        target: UpdateTarget,
        releases: List<Event>,
    ): ReleaseArtifactSetEvent? =
        releases
            .mapNotNull { asCandidateRelease(it, target.platform) }
            .filter { Nip82VersionComparator.compare(it.version()!!, currentVersion) > 0 }
            // Newest first: highest semantic version wins, with created_at as the tie-break.
            .sortedWith(compareByDescending(Nip82VersionComparator) { it: ReleaseArtifactSetEvent -> it.version()!! }.thenByDescending { it.createdAt })
            // Verify lazily, newest-first, so we stop at the first authored release instead of signature-
            // checking every stale/forged event a relay returned.
            .firstOrNull { it.verify() }

    /**
     * Build the update for an already-chosen [release] against [target]: pick its trusted artifact and the
     * release page.
     */
    fun update(
        release: ReleaseArtifactSetEvent,
        target: UpdateTarget,
        assets: List<Event>,
    ): AvailableUpdate {
        // Non-null for releases chosen by newestRelease, which drops blank versions; a release
        // without a version tag throws here.
        val version = release.version()!!
        // Only assets whose ids the release itself lists are considered, so a signed asset from
        // another release cannot be attached.
        val ownAssets = release.assets().mapTo(HashSet()) { it.eventId }

        // The artifact for this platform, in the requested package-type preference order (an empty
        // preference means any artifact for the platform).
        val artifacts =
            assets.asSequence()
                .filter { it.id in ownAssets }
                .mapNotNull { asTrustedAsset(it, version, target.platform) }
                .toList()
        val artifact =
            if (target.packages.isEmpty()) {
                artifacts.firstOrNull()
            } else {
                // The first preferred package type with any matching artifact wins, whatever order
                // the assets arrived in.
                target.packages.firstNotNullOfOrNull { wanted -> artifacts.firstOrNull { it.packageType == wanted } }
            }
        // An installable asset is only offered when the target names package types.
        val asset = artifact?.takeIf { target.packages.isNotEmpty() }

        val releasePage = DesktopRelease.releasePage(version)
        return AvailableUpdate(
            version = version,
            releaseNotes = release.releaseNotes(),
            asset = asset,
            pageUrl = releasePage,
            publishedAt = release.createdAt,
        )
    }

    private fun asCandidateRelease(
        event: Event,
        platform: String,
    ): ReleaseArtifactSetEvent? {
        // Kind and author are checked before any parsing or signature work, so foreign events are
        // dropped cheaply.
        if (event.kind != 30063) return null // reject a lookalike / wrong kind
        if (event.pubKey != publisher) return null // only our keyset may publish a release
        if (!event.isNip82SoftwareRelease()) return null // not a NIP-82 software release -> no auto-update
        val release =
            if (event is ReleaseArtifactSetEvent) {
                event
            } else {
                // Rewrapping keeps the id and signature unchanged, so the later verify() still
                // checks the event as fetched.
                ReleaseArtifactSetEvent(event.id, event.pubKey, event.createdAt, event.tags, event.content, event.sig)
            }
        if (release.appId() != appId) return null // not the app installed here
        if (!DesktopRelease.isStableChannel(release.channel())) return null // stable-only updater
        if (release.version().isNullOrBlank()) return null
        // An authored platform set: a macOS install must never be offered the Linux build. (An empty
        // set is treated as unscoped and accepted; the asset lookup still fails safe.)
        val platforms = release.platforms()
        // A release with no platform tags passes here, but its asset must still list this
        // platform.
        if (platforms.isNotEmpty() && platform !in platforms) return null
        return release
    }

    private fun asTrustedAsset(
        event: Event,
        releaseVersion: String,
        platform: String,
    ): UpdateAsset? {
        if (event.kind != 3063) return null // reject a lookalike / wrong kind
        if (event.pubKey != publisher) return null // only our keyset may publish an installable asset
        val asset =
            if (event is SoftwareAssetEvent) {
                event
            } else {
                // Same rewrap as for releases, keeping id and signature so verify() checks the
                // original event.
                SoftwareAssetEvent(event.id, event.pubKey, event.createdAt, event.tags, event.content, event.sig)
            }
        if (asset.appId() != appId) return null // not the app installed here
        val version = asset.version()
        // An asset with no version tag is accepted for any release; only an explicit, different
        // version rejects it.
        if (version != null && version != releaseVersion) return null // version mismatch
        if (platform !in asset.platforms()) return null // authored platforms must include ours
        val url =
            asset
                .url()
                ?.takeIf { it.startsWith("https://") }
                ?: return null // https only
        // Lowercasing first lets an uppercase hex digest pass; the regex then needs exactly 64 hex
        // characters, since matches() checks the whole string.
        val hash = asset.hash()?.lowercase()?.takeIf { SHA256.matches(it) } ?: return null
        // The signature is checked last, so only assets that pass every cheap tag check pay for
        // verification.
        if (!event.verify()) return null // content-addressed + forged/corrupt -> reject
        return UpdateAsset(
            url = url,
            sha256 = hash,
            sizeInBytes = asset.sizeInBytes()?.toLong(),
            packageType = DesktopPackage.fromMimeType(asset.mimeType()),
            filename = asset.filename(),
        )
    }

    companion object {
        private val SHA256 = Regex("[0-9a-f]{64}")
    }
}
