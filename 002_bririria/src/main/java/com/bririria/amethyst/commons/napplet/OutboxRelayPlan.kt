package com.bririria.amethyst.commons.napplet

/**
 * The relay allocation for one fetched event.
 *
 * @property relays relay URLs to query/hint.
 * @property source which tier produced [relays].
 * @property missingAuthors authors of the requested events whose own outbox is
 *   unknown.
 */
data class OutboxRelayPlan(
    val relays: List<String>,
    val source: Source,
    val missingAuthors: List<String> = emptyList(),
) {
    /**
     * Names the tier that produced the relays. [wire] holds a fixed string, so renaming a constant
     * leaves its wire form unchanged.
     */
    enum class Source(
        /** Wire name of this source. */
        val wire: String,
    ) {
        NIP65("nip65"),

        CACHE("cache"),

        POLICY("policy"),

        FALLBACK("fallback"),
    }
}
