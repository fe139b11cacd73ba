package com.bririria.amethyst.commons.ui.note.types

import com.bririria.quartz.openagents.nipCapCapabilities.discovery.CapabilityDiscoveryEvent

private class CapabilityCardData(
    event: CapabilityDiscoveryEvent,
) {
    /**
     * Null when the event has no qualified id.
     */
    val path: String? = event.qualifiedId()?.path()

    // Blank summaries and blank list entries are dropped.
    val summary: String? = event.summary()?.takeIf { it.isNotBlank() }
    val isHead: Boolean = event.isHead()
    val profile: String? = event.profile()
    val interfaceId: String? = event.interfaceId()
    val operations: List<String> = event.operations().filter { it.isNotBlank() }
    val transports: List<String> = event.transports().filter { it.isNotBlank() }
    /**
     * Unlike operations and transports, worker keys are neither filtered for blanks nor defaulted
     * to an empty list; null passes through.
     */
    val workers: List<String>? = event.linkedPubKeys()
    val isTest: Boolean = event.isTest()
    val isDev: Boolean = event.isDev()
}
