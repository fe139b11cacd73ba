package com.bririria.amethyst.commons.model

import androidx.compose.runtime.Immutable

/** How far an on-chain zap's transaction is checked against the chain. */
enum class OnchainZapStatus {
    /** Not checked yet, or the recipient names no address to check it against. */
    UNVERIFIED,

    /** In the mempool, paying the recipient. */
    PENDING,

    /** In a block, paying the recipient. */
    CONFIRMED,

    /** The chain backend knows no such transaction, or it pays the recipient nothing. */
    INVALID,
}

/** An on-chain zap (kind 8333, the [source] note) of a note: what its author claims, and what the chain shows. */
@Immutable
data class OnchainZapEntry(
    val source: Note,
    val status: OnchainZapStatus,
    val claimedSats: Long,
    val verifiedSats: Long,
)
