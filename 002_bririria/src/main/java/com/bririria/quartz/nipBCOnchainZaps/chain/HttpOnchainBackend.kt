/*
 * Implements the chain backend over plain HTTP: every method goes through call, which picks GET or
 * POST by whether a body is given and turns any non-2xx answer into an IllegalStateException; the
 * methods then read fields out of the JSON or text it returns.
 */
package com.bririria.quartz.nipBCOnchainZaps.chain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * An [OnchainBackend] over HTTP at [baseUrl], in the Esplora REST shape: `GET /fee-estimates`,
 * `GET /blocks/tip/height`, `GET /tx/<txid>` (`vout[].scriptpubkey_address`, `vout[].value`,
 * `status.confirmed`, `status.block_height`), and the wallet's `POST /send` `{address, sats, fee_rate}`
 * answering the txid. The `AMETHYST_ONCHAIN_BACKEND` setting names the program's backend.
 */
class HttpOnchainBackend(
    private val baseUrl: String,
    private val http: OkHttpClient = OkHttpClient(),
) : OnchainBackend {
    override suspend fun feeEstimates(): FeeEstimates {
        // The answer must be a JSON object keyed by block target.
        val rates = Json.parseToJsonElement(call("/fee-estimates")).jsonObject
        // A target that is missing or not a primitive throws; targets 1, 3, 6 and 144 fill the
        // four fields in that order, so `"1": 20.5` becomes the fastest rate.
        fun rate(target: String) = (rates[target] as? JsonPrimitive)?.double ?: throw IllegalStateException("The backend gave no fee rate for $target blocks")
        return FeeEstimates(rate("1"), rate("3"), rate("6"), rate("144"))
    }

    /**
     * The body is a bare number; anything else throws NumberFormatException.
     */
    override suspend fun tipHeight(): Long = call("/blocks/tip/height").trim().toLong()

    override suspend fun transaction(txid: String): OnchainTransaction? {
        // Any failure of the request, a non-2xx answer included, gives null rather than an
        // exception.
        val body = runCatching { call("/tx/$txid") }.getOrNull() ?: return null
        val tx = Json.parseToJsonElement(body).jsonObject
        val outputs =
            (tx["vout"] as JsonArray).map {
                // Each output becomes its address, or an empty string when it has none, paired
                // with its value.
                val out = it.jsonObject
                ((out["scriptpubkey_address"] as? JsonPrimitive)?.content ?: "") to (out["value"] as JsonPrimitive).long
            }
        val status = tx["status"] as? JsonObject
        // A missing status or confirmed field counts as unconfirmed.
        val confirmed = (status?.get("confirmed") as? JsonPrimitive)?.boolean == true
        // The block height is read only for a confirmed transaction, so an unconfirmed one always
        // has a null height.
        return OnchainTransaction(txid, outputs, if (confirmed) (status?.get("block_height") as? JsonPrimitive)?.long else null)
    }

    override suspend fun send(
        address: String,
        sats: Long,
        satPerVByte: Double,
    ): String {
        // For 5000 sats at 2.5 sat/vB the body holds `"sats":5000` and `"fee_rate":2.5` beside the
        // address.
        val body =
            buildJsonObject {
                put("address", address)
                put("sats", sats)
                put("fee_rate", satPerVByte)
            }.toString()
        // The trimmed response text is taken as the txid.
        return call("/send", body).trim()
    }

    private suspend fun call(
        path: String,
        body: String? = null,
    ): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(baseUrl.trimEnd('/') + path)
            // A body makes this a JSON POST; without one the builder's default GET is sent.
            if (body != null) request.post(body.toRequestBody("application/json".toMediaType()))
            http.newCall(request.build()).execute().use { response ->
                val text = response.body.string()
                // The error carries the response text, or the status code when the text is blank.
                if (!response.isSuccessful) throw IllegalStateException(text.ifBlank { "The chain backend answered ${response.code}" })
                text
            }
        }

    /**
     * In fromSetting the system property wins over the environment variable, and a blank value
     * counts as unset.
     */
    companion object {
        /** The backend named by `AMETHYST_ONCHAIN_BACKEND` (or the `amethyst.onchain.backend` property); null when unset. */
        fun fromSetting(): OnchainBackend? = (System.getProperty("amethyst.onchain.backend") ?: System.getenv("AMETHYST_ONCHAIN_BACKEND"))?.takeIf { it.isNotBlank() }?.let(::HttpOnchainBackend)
    }
}
