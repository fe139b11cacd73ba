package com.bririria.amethyst.commons.napplet

import com.bririria.amethyst.commons.napplet.protocol.IntentContract
import com.bririria.quartz.nip5dNapplets.NappletManifest

/**
 * A registered intent handler: the Napplet launched to fulfil an intent. [contracts] are the intent contracts the handler
 * Napplet declares.
 */
class NappletIntentHandler(
    /** The catalogId of the handler Napplet. */
    val id: String,
    /** The handler Napplet's manifest. */
    val manifest: NappletManifest,
    /** The handler Napplet's own intent contracts. */
    val contracts: List<IntentContract>,
) {
    /** The handler's human-readable title. */
    val title: String get() = manifest.title()

    /** True when this handler declares [convention]. */
    fun accepts(convention: String): Boolean = contracts.any { it.convention == convention }

    /** The set of archetypes this handler fulfils. */
    fun archetypes(): Set<String> = contracts.mapTo(LinkedHashSet()) { NappletIntentCatalog.archetypeOf(it.convention) }
}
