/*
 * Four modes; BOTH means on-chain and Lightning together, UNSPECIFIED a bare yes.
 */
package com.bririria.amethyst.commons.decentralizedLists.tiers

/** How a place takes bitcoin, as its `accepts-bitcoin` field says. */
enum class BitcoinPayment {
    ONCHAIN,
    LIGHTNING,
    BOTH,

    /** Bitcoin is accepted, without saying how. */
    UNSPECIFIED,
}
