package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.favorites.FavoriteApp
import com.bririria.amethyst.commons.favorites.FavoriteAppsRegistry
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.napplet.protocol.IntentAvailability
import com.bririria.amethyst.commons.napplet.protocol.IntentCandidate
import com.bririria.amethyst.commons.napplet.protocol.IntentContract
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.verify
import com.bririria.quartz.nip5dNapplets.NappletManifest
import com.bririria.quartz.nip5dNapplets.named.NamedNappletEvent
import com.bririria.quartz.nip5dNapplets.snapshot.NappletSnapshotEvent

/**
 * The intent capability catalog over the user's favorites.
 *
 * It derives each favorite's handler tuple from its manifest's `intent`
 * declarations. A favorite qualifies as an intent handler iff it is launchable
 * and its manifest declares the `intent` capability and at least one
 * convention-shaped `napplet:<archetype>/<shape>` intent with an archetype it implements.
 */
class NappletIntentCatalog(
    val handlers: List<NappletIntentHandler>,
) {
    /**
     * The candidate handlers for [convention]. Empty when none is declared.
     */
    fun candidatesFor(convention: String): List<NappletIntentHandler> = handlers.filter { it.accepts(convention) }

    /**
     * Which handlers are available for [archetype], each with the contracts it
     * declares for that archetype. The first handler is marked as the default.
     */
    fun availability(archetype: String): IntentAvailability {
        // Handler order is kept from the catalog, so the default is the earliest qualifying
        // favorite. Each candidate lists only the contracts for this archetype.
        val candidates =
            handlers
                .filter { archetype in it.archetypes() }
                .mapIndexed { index, handler ->
                    IntentCandidate(
                        id = handler.id,
                        title = handler.title,
                        conventions = handler.contracts.filter { archetypeOf(it.convention) == archetype },
                        isDefaultHandler = index == 0,
                    )
                }
        return IntentAvailability(archetype, candidates)
    }

    /** Availability for every archetype occurring anywhere in the catalog. */
    fun allAvailability(): List<IntentAvailability> = handlers.flatMap { it.archetypes() }.distinct().map { availability(it) }

    companion object {
        /**
         * Archetype and shape must both be non-empty and free of '/', '?' and '#'.
         * "napplet:chat/send" matches, but "napplet:chat/send/x" and "napplet:chat/" do not.
         */
        private val CONVENTION = Regex("^napplet:([^/?#]+)/([^/?#]+)$")

        /** The archetype of a convention. */
        fun archetypeOf(convention: String): String = convention.removePrefix("napplet:").substringBefore('/')

        /** True iff [convention] is `napplet:<archetype>/<shape>`. */
        fun isConvention(convention: String): Boolean = CONVENTION.matches(convention)

        /** The catalog id of [manifest]. */
        fun catalogId(manifest: Event): String =
            when (manifest) {
                is NamedNappletEvent -> "${manifest.kind}:${manifest.pubKey}:${manifest.identifier()}"
                is NappletSnapshotEvent -> "${manifest.kind}:${manifest.id}"
                else -> "${manifest.kind}:${manifest.pubKey}"
            }

        /**
         * The catalog id for a [NappletIdentity], built from its manifest kind;
         * unknown kinds fall back to the `napplet:`-prefixed coordinate.
         */
        fun catalogId(identity: NappletIdentity): String =
            when (identity.manifestKind) {
                // These follow the same shapes as the Event overload: kind:author:identifier,
                // kind:event id, and kind:author.
                35129 -> "35129:${identity.authorPubKey}:${identity.identifier}"
                // A null manifest event id leaves only the "5129:" prefix.
                5129 -> "5129:${identity.manifestEventId ?: ""}"
                15129 -> "15129:${identity.authorPubKey}"
                else -> "napplet:${identity.coordinate}"
            }

        /**
         * The handler tuple of one [manifest], or null if it is not an intent handler:
         * not launchable, not intent-capable, or no declared intent
         * naming a convention-shaped convention whose archetype it implements.
         */
        fun handlerOf(manifest: NappletManifest): NappletIntentHandler? {
            if (!isLaunchable(manifest)) return null
            // The capability may be declared as either required or optional.
            if ("intent" !in manifest.required() && "intent" !in manifest.optional()) return null

            val archetypes = manifest.archetypes().toSet()
            // An intent counts only if it is convention-shaped and its archetype is one the
            // manifest implements.
            val contracts =
                manifest
                    .intents()
                    .filter { isConvention(it.intent) && archetypeOf(it.intent) in archetypes }
                    .map { IntentContract(it.intent, it.params) }
                    .distinctBy { it.convention }
            // An intent-capable manifest without any usable contract is still not a handler.
            if (contracts.isEmpty()) return null
            return NappletIntentHandler(catalogId(manifest as Event), manifest, contracts)
        }

        /**
         * Resolves one favorite's manifest: the live manifest if held locally,
         * else a verified read of the registry's cached manifest.
         */
        fun favoriteManifest(
            registry: FavoriteAppsRegistry,
            coordinate: String,
        ): NappletManifest? {
            // The local cache wins, but a cached event that is not a manifest falls through to the
            // registry copy.
            LocalCache
                .getAddressableNoteIfExists(coordinate)
                ?.event
                ?.let { it as? NappletManifest }
                ?.let { return it }
            val raw = registry.cachedManifest(coordinate) ?: return null
            // An unparsable, unverified or non-manifest registry entry yields null.
            return Event.fromJsonOrNull(raw)?.takeIf { it.verify() } as? NappletManifest
        }

        /** The catalog over the user's current favorites snapshot. */
        fun of(registry: FavoriteAppsRegistry): NappletIntentCatalog =
            of(registry.favorites.value) { coordinate -> favoriteManifest(registry, coordinate) }

        /**
         * The catalog over injected [favorites] with [manifestOf] resolving each
         * favorite coordinate to its manifest (null = unknown, skipped).
         */
        fun of(
            favorites: List<FavoriteApp>,
            manifestOf: (coordinate: String) -> NappletManifest?,
        ): NappletIntentCatalog {
            // Only NostrApp favorites can be handlers. When ids repeat, the earliest favorite is
            // kept, which keeps the default handler stable.
            val handlers =
                favorites
                    .filterIsInstance<FavoriteApp.NostrApp>()
                    .mapNotNull { favorite -> manifestOf(favorite.coordinate)?.let { handlerOf(it) } }
                    .distinctBy { it.id }
            return NappletIntentCatalog(handlers)
        }
    }
}
