// Stands in for a Cashu mint (NUT-00/01/03/04 over HTTP), so the NIP-60 wallet and nutzaps run against a
// mint on this machine: it holds one keyset (a private key per power-of-two amount), sells mint quotes
// whose invoices the lightning node stand-in (stubs/nwc) issues to its "mint" account and mints once that
// invoice is paid, signs blinded outputs (C_ = kB_), and swaps proofs it verifies (C = kY) and has not
// seen spent for new ones of the same total. Its ledger (quotes, spent secrets) is in memory; it logs
// each call. See the README, "Stand-ins (stubs/)".
package com.bririria.stubs.cashu

import com.bririria.amethyst.commons.model.nip60Cashu.CashuBdhke
import com.bririria.crypto.random.RandomInstance
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.stubs.nwc.LocalNwcWallet
import com.sun.net.httpserver.HttpServer
import fr.acinq.secp256k1.Secp256k1
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.net.InetSocketAddress

/** A mint on 127.0.0.1:[port] (0 picks a free one) whose quotes [lightning]'s account "mint" is paid. */
class LocalCashuMint(
    private val lightning: LocalNwcWallet,
    port: Int = 0,
    private val log: (String) -> Unit = ::println,
) {
    private class Quote(
        val amount: Long,
        val request: String,
        var issued: Boolean = false,
    )

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val privateKeys = (0 until 21).associate { (1L shl it) to RandomInstance.bytes(32) }
    private val publicKeys = privateKeys.mapValues { Secp256k1.pubKeyCompress(Secp256k1.pubkeyCreate(it.value)).toHexKey() }
    val keysetId = "00" + sha256(publicKeys.values.joinToString("").hexToByteArray()).toHexKey().take(14)
    val mintPubKey: String = publicKeys.getValue(1L)
    private val quotes = HashMap<String, Quote>()
    private val spent = HashSet<String>()

    init {
        lightning.addWallet("mint", 0)
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private class Refused(
        message: String,
    ) : Exception(message)

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content ?: throw Refused("Missing $key")

    private fun sign(outputs: JsonArray) =
        buildJsonObject {
            put(
                "signatures",
                buildJsonArray {
                    outputs.forEach { o ->
                        val out = o.jsonObject
                        val amount = (out["amount"] as JsonPrimitive).long
                        val k = privateKeys[amount] ?: throw Refused("No key for $amount")
                        if (out.text("id") != keysetId) throw Refused("Unknown keyset ${out.text("id")}")
                        add(buildJsonObject { put("amount", amount); put("id", keysetId); put("C_", CashuBdhke.sign(out.text("B_").hexToByteArray(), k).toHexKey()) })
                    }
                },
            )
        }

    /**
     * Only /v1/keys, /v1/mint/quote/bolt11, /v1/mint/bolt11 and /v1/swap are served. Every other
     * path gets a 400 "Not found" here, where a real mint would serve it. That includes NUT-01's
     * /v1/keys/{keyset_id}, NUT-04's GET /v1/mint/quote/bolt11/{quote_id} for polling a quote's
     * state, and the NUT-05 melt calls.
     */
    @Synchronized
    private fun handle(
        path: String,
        body: JsonObject,
    ): JsonObject =
        when (path) {
            "/v1/keys" ->
                buildJsonObject {
                    put("keysets", buildJsonArray { add(buildJsonObject { put("id", keysetId); put("unit", "sat"); put("keys", buildJsonObject { publicKeys.forEach { (a, k) -> put(a.toString(), k) } }) }) })
                }
            "/v1/mint/quote/bolt11" -> {
                val amount = (body["amount"] as? JsonPrimitive)?.long?.takeIf { it > 0 } ?: throw Refused("No amount")
                val id = RandomInstance.bytes(16).toHexKey()
                quotes[id] = Quote(amount, lightning.issueInvoice("mint", amount * 1000))
                // A quote's state is reported only here, at creation, and always as UNPAID. Unlike
                // a NUT-04 mint, this stub never shows it turning PAID or ISSUED, so a payment
                // shows only when /v1/mint/bolt11 succeeds.
                buildJsonObject { put("quote", id); put("request", quotes.getValue(id).request); put("state", "UNPAID") }
            }
            "/v1/mint/bolt11" -> {
                val quote = quotes[body.text("quote")] ?: throw Refused("Unknown quote")
                val outputs = body["outputs"]!!.jsonArray
                when {
                    quote.issued -> throw Refused("Quote already issued")
                    !lightning.isPaid(quote.request) -> throw Refused("Quote not paid")
                    outputs.sumOf { (it.jsonObject["amount"] as JsonPrimitive).long } != quote.amount -> throw Refused("Outputs do not add up to ${quote.amount}")
                }
                sign(outputs).also { quote.issued = true }
            }
            "/v1/swap" -> {
                val inputs = body["inputs"]!!.jsonArray.map { it.jsonObject }
                val outputs = body["outputs"]!!.jsonArray
                val secrets = inputs.map { it.text("secret") }
                inputs.forEach { p ->
                    val k = privateKeys[(p["amount"] as JsonPrimitive).long] ?: throw Refused("No key for ${p["amount"]}")
                    if (!CashuBdhke.verify(p.text("secret"), p.text("C").hexToByteArray(), k)) throw Refused("Proof not signed by this mint")
                }
                if (secrets.any { it in spent } || secrets.toSet().size != secrets.size) throw Refused("Token already spent")
                val total = inputs.sumOf { (it["amount"] as JsonPrimitive).long }
                if (outputs.sumOf { (it.jsonObject["amount"] as JsonPrimitive).long } != total) throw Refused("Inputs and outputs differ")
                sign(outputs).also { spent += secrets }
            }
            else -> throw Refused("Not found")
        }

    fun start(): LocalCashuMint {
        server.createContext("/v1/") { exchange ->
            val path = exchange.requestURI.path
            val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
            val (code, answer) =
                try {
                    200 to handle(path, body)
                } catch (e: Exception) {
                    400 to buildJsonObject { put("detail", e.message ?: "Refused"); put("code", 10000) }
                }
            if (path != "/v1/keys") log("MINT $path ${body.toString().take(300)} -> $code ${answer.toString().take(300)}")
            val bytes = answer.toString().encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)
}
