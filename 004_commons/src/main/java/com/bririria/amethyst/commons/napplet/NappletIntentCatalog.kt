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
 * The registry rendered as intent-provider metadata.
 *
 * Only **favorite** apps that are NIP-5D napplets declare intent handlers:
 * the manifest must be launchable and list `intent` among its required or
 * optional capabilities, and only conventions into its own archetypes are
 * offered. Non-napplet favorites (and napplets that don't qualify) have no
 * handler and therefore no affordance.
 */
class NappletIntentCatalog(
    val handlers: List<NappletIntentHandler>,
) {
    /** Handlers able to serve [convention]. */
    fun candidatesFor(convention: String): List<NappletIntentHandler> = handlers.filter { it.accepts(convention) }

    /** Per-archetype candidate surface, first handler as the default. */
    fun availability(archetype: String): IntentAvailability {
        // Handler order follows favorite order, so the earliest matching favorite becomes the
        // preferred candidate.
        val matching = handlers.filter { archetype in it.archetypes() }
        return IntentAvailability(
            archetype = archetype,
            candidates =
                matching.mapIndexed { index, handler ->
                    IntentCandidate(
                        id = handler.id,
                        title = handler.title,
                        contracts = handler.contracts.filter { archetypeOf(it.convention) == archetype },
                        isDefault = index == 0,
                    )
                },
        )
    }

    /** All archetypes with at least one handler. */
    fun allAvailability(): List<IntentAvailability> = handlers.flatMap { it.archetypes() }.distinct().map { availability(it) }

    companion object {
        /** `napplet:<archetype>/<verb>` — anything else is not a vocabulary convention. */
        private val CONVENTION = Regex("""^napplet:([^/?#]+)/([^/?#]+)$""")

        /** The archetype group of a convention URI (`napplet:<archetype>/<verb>`). */
        fun archetypeOf(convention: String): String = convention.removePrefix("napplet:").substringBefore('/')

        /**
         * archetypeOf does no validation ("napplet:note/open" -> "note", but "foo" -> "foo"), so
         * handlerOf checks this first.
         */
        fun isConvention(convention: String): Boolean = CONVENTION.matches(convention)

        /**
         * Stable handler id for a manifest event: `<kind>:<author>:<identifier>`
         * for named napplets, `<kind>:<eventId>` for snapshots and
         * `<kind>:<author>` otherwise.
         */
        fun catalogId(manifest: Event): String =
            when (manifest) {
                is NamedNappletEvent -> "${manifest.kind}:${manifest.pubKey}:${manifest.identifier()}"
                is NappletSnapshotEvent -> "${manifest.kind}:${manifest.id}"
                else -> "${manifest.kind}:${manifest.pubKey}"
            }

        /**
         * Handler id from a [NappletIdentity] when only the identity is known,
         * chosen by its manifest kind; unknown kinds fall back to
         * `napplet:<coordinate>`.
         */
        fun catalogId(identity: NappletIdentity): String =
            when (identity.manifestKind) {
                // These branches produce the same id shapes as catalogId(Event), so an identity
                // and its manifest event can map to the same handler id.
                35129 -> "35129:${identity.authorPubKey}:${identity.identifier}"
                // A null event id still produces an id, with nothing after the colon.
                5129 -> "5129:${identity.manifestEventId.orEmpty()}"
                15129 -> "15129:${identity.authorPubKey}"
                else -> "napplet:${identity.coordinate}"
            }

        /**
         * Derives the handler for one manifest: `null` unless the napplet is
         * launchable AND lists `intent` as required or optional AND has at least
         * one advertised convention into its own archetypes. A convention is
         * advertised only if it matches the `napplet:<archetype>/<verb>` shape
         * AND its archetype is one the manifest declares.
         */
        fun handlerOf(manifest: NappletManifest): NappletIntentHandler? {
            if (!manifest.isLaunchable()) return null
            // Listing `intent` as either required or optional is enough.
            if ("intent" !in manifest.required() && "intent" !in manifest.optional()) return null
            val archetypes = manifest.archetypes().toSet()
            val contracts =
                manifest
                    .intents()
                    .filter { isConvention(it.intent) && archetypeOf(it.intent) in archetypes }
                    .map { IntentContract(convention = it.intent, params = it.params) }
                    .distinctBy { it.convention }
            // A handler is never built without at least one contract, so every catalog entry
            // serves something.
            if (contracts.isEmpty()) return null
            // The Event form is needed so catalogId can pick the id format for the event's class.
            return NappletIntentHandler(id = catalogId(manifest as Event), manifest = manifest, contracts = contracts)
        }

        /**
         * Resolves a favorite's manifest from [LocalCache], falling back to the
         * registry's cached manifest JSON, accepted only if its signature
         * verifies. `null` = nothing verified -> no intent affordance.
         */
        fun favoriteManifest(
            registry: FavoriteAppsRegistry,
            coordinate: String,
        ): NappletManifest? {
            // A manifest already in LocalCache takes precedence over the registry copy. Only the
            // fallback JSON has its signature checked here.
            val fresh = LocalCache.getAddressableNoteIfExists(coordinate)?.event
            if (fresh is NappletManifest) return fresh
            // The cast applies to the whole chain, so an event that verifies but is not a
            // NappletManifest also yields null.
            return registry
                .cachedManifest(coordinate)
                ?.let { Event.fromJsonOrNull(it) }
                ?.takeIf { it.verify() } as? NappletManifest
        }

        /**
         * Build the catalog over a registry: each favorite's manifest is
         * resolved via [favoriteManifest]. Unresolvable favorites are absent.
         */
        fun of(registry: FavoriteAppsRegistry): NappletIntentCatalog = of(registry.favorites.value) { favoriteManifest(registry, it) }

        /**
         * [favorites] are mapped to manifests via [manifestOf]
         * (unresolvable -> skipped); handlers are deduplicated by id.
         */
        fun of(
            favorites: List<FavoriteApp>,
            manifestOf: (coordinate: String) -> NappletManifest?,
        ): NappletIntentCatalog {
            // Only NostrApp favorites can carry a manifest. When two favorites resolve to the same
            // handler id, the earlier one is kept, which preserves its position for the preferred
            // default.
            val handlers =
                favorites
                    .filterIsInstance<FavoriteApp.NostrApp>()
                    .mapNotNull { fav -> manifestOf(fav.coordinate)?.let { handlerOf(it) } }
                    .distinctBy { it.id }
            return NappletIntentCatalog(handlers)
        }
    }
}
