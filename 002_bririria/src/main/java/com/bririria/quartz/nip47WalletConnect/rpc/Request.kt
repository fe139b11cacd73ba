/*
 * Builds and reads the plaintext of NIP-47 requests. The factory functions fill params for the
 * three methods this code knows, toJson writes the object that gets encrypted, and parse reads one
 * back. text and number read single params.
 */
package com.bririria.quartz.nip47WalletConnect.rpc

import com.bririria.quartz.nip01Core.core.JsonMapper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** A NIP-47 request's plain content: `{"method", "params"}`. Amounts are in millisats. */
class Request(
    val method: String,
    val params: JsonObject = JsonObject(emptyMap()),
) {
    fun toJson(): String = buildJsonObject {
        // params is always written, as {} when it is empty.
        put("method", method)
        put("params", params)
    }.toString()

    fun text(key: String): String? = (params[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Accepts only JSON numbers that fit a Long: 21 gives 21, while "21" and 21.5 give null.
     */
    fun number(key: String): Long? = (params[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()

    companion object {
        const val GET_BALANCE = "get_balance"
        const val MAKE_INVOICE = "make_invoice"
        const val PAY_INVOICE = "pay_invoice"

        fun getBalance() = Request(GET_BALANCE)

        fun makeInvoice(
            amountMillisats: Long,
            description: String?,
        ) = Request(
            MAKE_INVOICE,
            buildJsonObject {
                put("amount", amountMillisats)
                // A null description is left out rather than written as null.
                description?.let { put("description", it) }
            },
        )

        fun payInvoice(bolt11: String) = Request(PAY_INVOICE, buildJsonObject { put("invoice", bolt11) })

        /** Reads a request's content; null when it is not a JSON object with a method. */
        fun parse(json: String): Request? =
            try {
                val obj = JsonMapper.jsonInstance.parseToJsonElement(json).jsonObject
                val method = (obj["method"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
                // A params that is missing or is not an object reads as empty.
                Request(method, (obj["params"] as? JsonObject) ?: JsonObject(emptyMap()))
            } catch (e: IllegalArgumentException) {
                null
            }
    }
}
