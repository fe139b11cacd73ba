/*
 * Models NIP-47 answers as a sealed family. Each subclass knows its result_type and supplies
 * resultJson; errorJson is null except in NwcErrorResponse, and toJson always writes all three
 * keys. parse goes the other way: it picks the subclass from result_type and from the shape of
 * error and result, and falls back to Unreadable whenever a piece it needs is missing.
 */
package com.bririria.quartz.nip47WalletConnect.rpc

import com.bririria.quartz.nip01Core.core.JsonMapper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * A NIP-47 answer's plain content: `{"result_type", "error": {code, message} | null, "result"}`.
 * [resultType] is the method it answers.
 */
sealed class Response(
    val resultType: String,
) {
    protected abstract fun resultJson(): JsonElement

    protected open fun errorJson(): JsonElement = JsonNull

    fun toJson(): String = buildJsonObject {
        put("result_type", resultType)
        put("error", errorJson())
        put("result", resultJson())
    }.toString()

    /** An answer of [resultType] that carries neither an error nor a result this program reads. */
    class Unreadable(
        resultType: String,
    ) : Response(resultType) {
        override fun resultJson(): JsonElement = JsonNull
    }

    companion object {
        /** Reads an answer; null when it is not a JSON object with a result type. */
        fun parse(json: String): Response? {
            val obj =
                try {
                    JsonMapper.jsonInstance.parseToJsonElement(json).jsonObject
                } catch (e: IllegalArgumentException) {
                    return null
                }
            // A missing or non-string result_type makes the whole answer null, not Unreadable.
            // After that, an error object wins over any result, with code and message null when
            // missing or not strings; an error of null falls through to result.
            val type = obj.text("result_type") ?: return null
            (obj["error"] as? JsonObject)?.let { return NwcErrorResponse(type, NwcErrorResponse.NwcError(it.text("code"), it.text("message"))) }
            // A result that is missing or is not an object gives Unreadable.
            val result = obj["result"] as? JsonObject ?: return Unreadable(type)
            // Any other result_type, or a known one whose branch returns null, ends in Unreadable
            // of that type.
            return when (type) {
                // balance must be a JSON number: {"balance":"5"} gives null here and so
                // Unreadable.
                Request.GET_BALANCE -> result.number("balance")?.let { GetBalanceSuccessResponse(GetBalanceSuccessResponse.BalanceResult(it)) }
                // pay_invoice always gives a success once result is an object, even with no
                // preimage.
                Request.PAY_INVOICE -> PayInvoiceSuccessResponse(PayInvoiceSuccessResponse.PayInvoiceResult(result.text("preimage")))
                Request.MAKE_INVOICE ->
                    result.text("invoice")?.let {
                        MakeInvoiceSuccessResponse(MakeInvoiceSuccessResponse.MakeInvoiceResult(it, result.text("payment_hash"), result.number("amount")))
                    }
                else -> null
            } ?: Unreadable(type)
        }

        /**
         * These helpers are shared with the error reader. text accepts only JSON strings, and
         * number only JSON numbers that fit a Long, so 1.5 gives null.
         */
        internal fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        internal fun JsonObject.number(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull()
    }
}

/** The answer to `get_balance`: the wallet's balance in millisats. */
class GetBalanceSuccessResponse(
    val result: BalanceResult?,
) : Response(Request.GET_BALANCE) {
    class BalanceResult(
        val balance: Long,
    )

    /**
     * A null result writes an empty object.
     */
    override fun resultJson(): JsonElement = buildJsonObject { result?.let { put("balance", it.balance) } }
}

/** The answer to `pay_invoice`: the payment's preimage. */
class PayInvoiceSuccessResponse(
    val result: PayInvoiceResult?,
) : Response(Request.PAY_INVOICE) {
    class PayInvoiceResult(
        val preimage: String?,
    )

    override fun resultJson(): JsonElement = buildJsonObject { result?.preimage?.let { put("preimage", it) } }
}

/** The answer to `make_invoice`: the BOLT-11 invoice, its payment hash and amount (millisats). */
class MakeInvoiceSuccessResponse(
    val result: MakeInvoiceResult?,
) : Response(Request.MAKE_INVOICE) {
    class MakeInvoiceResult(
        val invoice: String,
        val paymentHash: String?,
        val amount: Long?,
    )

    override fun resultJson(): JsonElement =
        buildJsonObject {
            /**
             * Always labels the invoice incoming, and leaves out optional fields that are null.
             */
            result?.let { r ->
                put("type", "incoming")
                put("invoice", r.invoice)
                r.paymentHash?.let { put("payment_hash", it) }
                r.amount?.let { put("amount", it) }
            }
        }
}

/** A wallet's refusal of a [resultType] request: its NIP-47 error [NwcError.code] and message. */
class NwcErrorResponse(
    resultType: String,
    val error: NwcError?,
) : Response(resultType) {
    class NwcError(
        val code: String?,
        val message: String?,
    )

    override fun resultJson(): JsonElement = JsonNull

    /**
     * A null error writes an empty object, and null fields are left out rather than written as
     * null.
     */
    override fun errorJson(): JsonElement =
        buildJsonObject {
            error?.code?.let { put("code", it) }
            error?.message?.let { put("message", it) }
        }

    companion object {
        /**
         * These are the NIP-47 error code strings that NwcError.code may hold.
         */
        const val INSUFFICIENT_BALANCE = "INSUFFICIENT_BALANCE"
        const val NOT_FOUND = "NOT_FOUND"
        const val NOT_IMPLEMENTED = "NOT_IMPLEMENTED"
        const val UNAUTHORIZED = "UNAUTHORIZED"
        const val PAYMENT_FAILED = "PAYMENT_FAILED"
        const val OTHER = "OTHER"
    }
}
