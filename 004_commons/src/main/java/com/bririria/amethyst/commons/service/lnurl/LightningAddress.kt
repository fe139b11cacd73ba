/*
 * Gets a BOLT11 invoice from a lightning address in two HTTP GETs: first the pay request at the
 * well-known URL, then its callback with the amount. Both answers go through get, which requires a
 * JSON object. fetchInvoice checks the amount against the pay request's limits before asking,
 * checks the invoice's own amount afterwards, and throws IllegalArgumentException with a readable
 * reason at each failed step.
 */
package com.bririria.amethyst.commons.service.lnurl

import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.math.BigDecimal

/**
 * Invoices from a lightning address (`name@domain`, LNURL-pay): the domain's
 * `/.well-known/lnurlp/<name>` gives the pay request, whose callback issues an invoice for an amount.
 * The `AMETHYST_LNURL_SCHEME` setting (or the `amethyst.lnurl.scheme` property) picks the scheme, `https`
 * unless set (`http` reaches a stand-in on this machine).
 */
object LightningAddress {
    /**
     * A JVM property wins over the environment variable.
     */
    fun scheme(): String = System.getProperty("amethyst.lnurl.scheme") ?: System.getenv("AMETHYST_LNURL_SCHEME") ?: "https"

    fun payRequestUrl(
        address: String,
        scheme: String = scheme(),
    ): String {
        val name = address.trim().substringBefore('@')
        val domain = address.trim().substringAfter('@', "")
        require(name.isNotBlank() && domain.isNotBlank()) { "$address is not a lightning address" }
        return "$scheme://$domain/.well-known/lnurlp/$name"
    }

    /** An invoice of [amountMillisats] to [address], with [comment] where the address takes one; throws with the reason otherwise. */
    suspend fun fetchInvoice(
        address: String,
        amountMillisats: Long,
        comment: String?,
        http: OkHttpClient = OkHttpClient(),
        scheme: String = scheme(),
    ): String {
        val payRequest = get(http, payRequestUrl(address, scheme))
        val callback = payRequest.text("callback") ?: throw IllegalArgumentException(payRequest.text("reason") ?: "$address offers no payments")
        // Limits are in millisats, and a missing bound leaves that side open. The message divides
        // by 1000, so limits of 1000..100000000 read as 1 to 100000 sats.
        val min = payRequest.number("minSendable") ?: 1
        val max = payRequest.number("maxSendable") ?: Long.MAX_VALUE
        require(amountMillisats in min..max) { "$address takes ${min / 1000} to ${max / 1000} sats" }
        val url = callback.toHttpUrl().newBuilder().addQueryParameter("amount", amountMillisats.toString())
        val commentAllowed = payRequest.number("commentAllowed") ?: 0
        // The comment is sent only when the address takes comments, cut to commentAllowed
        // characters; with 10 allowed, a 25-character comment sends its first 10.
        if (!comment.isNullOrBlank() && commentAllowed > 0) url.addQueryParameter("comment", comment.take(commentAllowed.toInt()))
        val answer = get(http, url.build().toString())
        val invoice = answer.text("pr") ?: throw IllegalArgumentException(answer.text("reason") ?: "$address sent no invoice")
        val sats = ZapReceiptEvent.bolt11AmountSats(invoice)
        // An invoice without a readable amount also fails here. An invoice for 21 sats matches a
        // request of exactly 21000 millisats.
        require(sats != null && sats.multiply(BigDecimal(1000)).toLong() == amountMillisats) { "$address sent an invoice for another amount" }
        return invoice
    }

    private suspend fun get(
        http: OkHttpClient,
        url: String,
    ): JsonObject =
        withContext(Dispatchers.IO) {
            // The body is parsed whatever the status code, so an error answer in JSON still
            // reaches the reason handling. Only a body that is not a JSON object throws, naming
            // the host and the status.
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body.string()
                (runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonObject)
                    ?: throw IllegalArgumentException("${url.toHttpUrl().host} answered ${response.code}")
            }
        }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Reads the primitive's text, so both 1000 and "1000" parse, and anything that is not a whole
     * number gives null.
     */
    private fun JsonObject.number(key: String): Long? = (this[key] as? JsonPrimitive)?.content?.toLongOrNull()
}
