// Stands in for a Bitcoin chain backend (an Esplora-style REST server with a wallet on it), so on-chain
// payments and on-chain zaps run against a server on this machine: it keeps its own ledger of wallets
// (name, address, balance), a mempool and blocks it mines every few seconds. `/wallet/<name>/fee-estimates`
// rises with the mempool, `/send` pays an address from the wallet (fee = rate x 141 vB), `/tx/<txid>` shows a
// transaction's outputs and its block once mined. No real chain, scripts or signatures. See the README,
// "Stand-ins (stubs/)".
package com.bririria.stubs.chain

import com.bririria.crypto.random.RandomInstance
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlin.math.ceil

/** A chain backend on 127.0.0.1:[port] (0 picks a free one) mining a block every [blockSeconds] (0: only on [mineBlock]). */
class LocalChainBackend(
    port: Int = 0,
    private val blockSeconds: Long = 10,
    private val log: (String) -> Unit = ::println,
) {
    private class Tx(
        val txid: String,
        val outputs: List<Pair<String, Long>>,
        var height: Long? = null,
    )

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val balances = LinkedHashMap<String, Long>()
    private val txs = LinkedHashMap<String, Tx>()
    private var height = 100L
    private var miner: Timer? = null

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Opens the wallet [name] holding [sats]; its backend URL (the `AMETHYST_ONCHAIN_BACKEND` setting). */
    @Synchronized
    fun addWallet(
        name: String,
        sats: Long,
    ): String {
        balances[addressOf(name)] = sats
        return "$baseUrl/wallet/$name"
    }

    @Synchronized
    fun balance(name: String): Long = balances[addressOf(name)] ?: 0

    /** Confirms every transaction in the mempool in a new block. */
    @Synchronized
    fun mineBlock() {
        height++
        val mined = txs.values.filter { it.height == null }
        mined.forEach { tx ->
            tx.height = height
            tx.outputs.forEach { (address, sats) -> if (address in balances) balances[address] = balances.getValue(address) + sats }
        }
        if (mined.isNotEmpty()) log("CHAIN block $height mined ${mined.size} transaction(s)")
    }

    @Synchronized
    private fun feeRates(): Map<String, Double> {
        val waiting = txs.values.count { it.height == null }
        return mapOf("1" to 2.0 + waiting * 2, "3" to 1.5 + waiting, "6" to 1.0 + waiting / 2.0, "144" to 1.0)
    }

    @Synchronized
    private fun send(
        wallet: String,
        body: String,
    ): Pair<Int, String> {
        val from = addressOf(wallet)
        val balance = balances[from] ?: return 404 to "No wallet $wallet"
        val request = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return 400 to "Not JSON"
        val address = (request["address"] as? JsonPrimitive)?.content.orEmpty()
        val sats = (request["sats"] as? JsonPrimitive)?.long ?: 0
        val rate = (request["fee_rate"] as? JsonPrimitive)?.double ?: 0.0
        val fee = ceil(rate * TX_VBYTES).toLong()
        return when {
            !address.startsWith("bcrt1") -> 400 to "Not a regtest address: $address"
            sats < DUST -> 400 to "$sats sats is below the dust limit ($DUST)"
            rate < 1.0 -> 400 to "The fee rate is below 1 sat/vB"
            sats + fee > balance -> 400 to "Insufficient funds: $balance sats, $sats + $fee fee needed"
            else -> {
                balances[from] = balance - sats - fee
                val txid = sha256(from.encodeToByteArray() + address.encodeToByteArray() + RandomInstance.bytes(16)).toHexKey()
                txs[txid] = Tx(txid, listOfNotNull(address to sats, (from to balance - sats - fee).takeIf { it.second > 0 }))
                log("CHAIN $wallet sent $sats sats to $address, fee $fee ($rate sat/vB): tx $txid")
                200 to txid
            }
        }
    }

    @Synchronized
    private fun txJson(txid: String): String? {
        val tx = txs[txid] ?: return null
        // Esplora's transaction JSON also carries vin, fee, size and weight, and once confirmed
        // its status has block_hash and block_time. This stub gives only the txid, each output's
        // address and value, and confirmed with block_height.
        return buildJsonObject {
            put("txid", txid)
            put("vout", buildJsonArray { tx.outputs.forEach { (address, sats) -> add(buildJsonObject { put("scriptpubkey_address", address); put("value", sats) }) } })
            put("status", buildJsonObject { put("confirmed", tx.height != null); tx.height?.let { put("block_height", it) } })
        }.toString()
    }

    fun start(): LocalChainBackend {
        server.createContext("/wallet/") { exchange ->
            val rest = exchange.requestURI.path.removePrefix("/wallet/")
            val wallet = rest.substringBefore('/')
            val path = rest.substringAfter('/', "")
            val (code, body) =
                when {
                    // Esplora's /fee-estimates answers many more confirmation targets (1 to 25,
                    // 144, 504 and 1008). This stub gives only 1, 3, 6 and 144, worked out from
                    // its own mempool count.
                    path == "fee-estimates" -> 200 to buildJsonObject { feeRates().forEach { (k, v) -> put(k, v) } }.toString()
                    path == "blocks/tip/height" -> 200 to synchronized(this) { height }.toString()
                    path.startsWith("tx/") -> txJson(path.removePrefix("tx/"))?.let { 200 to it } ?: (404 to "Transaction not found")
                    path == "send" && exchange.requestMethod == "POST" -> send(wallet, exchange.requestBody.readBytes().decodeToString())
                    else -> 404 to "Not found"
                }
            if (path == "send") log("CHAIN POST /wallet/$wallet/send -> $code $body")
            val bytes = body.encodeToByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        if (blockSeconds > 0) miner = fixedRateTimer("chain-miner", true, blockSeconds * 1000, blockSeconds * 1000) { mineBlock() }
        return this
    }

    fun stop() {
        miner?.cancel()
        server.stop(0)
    }

    companion object {
        /** vsize of a one-input, two-output segwit payment. */
        const val TX_VBYTES = 141
        const val DUST = 294L

        /** The regtest address of the wallet [name] (the same on every run). */
        fun addressOf(name: String): String = "bcrt1q" + sha256(name.encodeToByteArray()).toHexKey().take(38)
    }
}
