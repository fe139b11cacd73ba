package com.bririria.quartz.nipBCOnchainZaps.chain

/** A transaction as a chain backend knows it: its outputs (address, sats) and the block that holds it, null while unconfirmed. */
data class OnchainTransaction(
    val txid: String,
    val outputs: List<Pair<String, Long>>,
    val blockHeight: Long?,
)

/**
 * A Bitcoin chain backend: fee estimates, the chain's tip, transactions by id, and a wallet on it
 * that pays an address (builds, signs and broadcasts the transaction) and answers its txid.
 */
interface OnchainBackend {
    suspend fun feeEstimates(): FeeEstimates

    suspend fun tipHeight(): Long

    /** Null when the backend knows no such transaction. */
    suspend fun transaction(txid: String): OnchainTransaction?

    suspend fun send(
        address: String,
        sats: Long,
        satPerVByte: Double,
    ): String
}
