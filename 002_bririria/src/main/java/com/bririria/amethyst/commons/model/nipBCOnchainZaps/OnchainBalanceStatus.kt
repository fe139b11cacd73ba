package com.bririria.amethyst.commons.model.nipBCOnchainZaps

/**
 * Lifecycle state of the on-chain wallet balance.
 */
enum class OnchainBalanceStatus {
    /**
     * Declaration order fixes the ordinals, so reordering changes any comparison or stored value
     * based on them.
     */
    UNAVAILABLE,
    LOADING,
    READY,
    ERROR,
}
