// Stands in for a CLINK peer (the receiver behind `noffer` offers, a draft NIP): it listens on a relay
// for kind-21001 invoice requests to its key and answers them (NIP-44, kind 21001, `e` the request)
// from its own ledger of offers: an unknown offer or one that is used up gets an error, an amount
// outside the offer's range gets code 5 with the range, else an invoice of the lightning node stand-in
// (stubs/nwc) to the offer's payee account. It logs each request and answer. See the README,
// "Stand-ins (stubs/)".
package com.bririria.stubs.clink

import com.bririria.quartz.experimental.clink.ClinkOffers
import com.bririria.quartz.experimental.clink.common.SatRange
import com.bririria.quartz.experimental.clink.pointers.NOffer
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.utils.TimeUtils
import com.bririria.stubs.nwc.LocalNwcWallet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import java.util.concurrent.ConcurrentHashMap

/** A CLINK receiver on [relay] through [client], whose invoices [lightning] issues. */
class LocalClinkPeer(
    private val client: INostrClient,
    private val relay: NormalizedRelayUrl,
    private val lightning: LocalNwcWallet,
    private val log: (String) -> Unit = ::println,
) {
    private val keys = NostrSignerInternal(KeyPair())
    private val subId = client.newSubId()

    private class Offer(
        val payee: String,
        val range: SatRange,
        var uses: Int,
    )

    private val offers = ConcurrentHashMap<String, Offer>()

    /** An offer [id] paying the node account [payee], taking [range] sats (a fixed price when min = max), [uses] times. */
    fun addOffer(
        id: String,
        payee: String,
        range: SatRange,
        uses: Int = 100,
    ): NOffer {
        offers[id] = Offer(payee, range, uses)
        val type = if (range.min == range.max) NOffer.PriceType.FIXED else NOffer.PriceType.VARIABLE
        return NOffer(keys.pubKey, relay.url, id, type, range.min.takeIf { type == NOffer.PriceType.FIXED })
    }

    fun start(): LocalClinkPeer {
        val filter = Filter(kinds = listOf(ClinkOffers.KIND), tags = mapOf("p" to listOf(keys.pubKey)), since = TimeUtils.now() - 60)
        client.openReqSubscription(subId, mapOf(relay to listOf(filter)), listener)
        return this
    }

    fun stop() = client.close(subId)

    private fun answer(json: String): String {
        val request = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull() ?: return ClinkOffers.errorJson("Not a request", 1)
        val id = (request["offer"] as? JsonPrimitive)?.content
        val amount = (request["amount"] as? JsonPrimitive)?.long ?: 0
        val offer = offers[id] ?: return ClinkOffers.errorJson("No such offer: $id", 1)
        return synchronized(offer) {
            when {
                offer.uses <= 0 -> ClinkOffers.errorJson("This offer is used up", 2)
                amount !in offer.range -> ClinkOffers.errorJson("The offer takes ${offer.range.min} to ${offer.range.max} sats", ClinkOffers.CODE_OUT_OF_RANGE, offer.range)
                else -> {
                    offer.uses--
                    ClinkOffers.invoiceJson(lightning.issueInvoice(offer.payee, amount * 1000))
                }
            }
        }
    }

    private val listener =
        object : IRequestListener {
            override fun onEvent(
                relay: NormalizedRelayUrl,
                event: Event,
                isLive: Boolean,
            ) {
                if (event.kind != ClinkOffers.KIND || event.pubKey == keys.pubKey) return
                val key = ClinkOffers.conversationKey(keys.keyPair.privKey!!, event.pubKey)
                val request = runCatching { Nip44v2.decrypt(event.content, key) }.getOrNull() ?: return
                val answer = answer(request)
                log("CLINK request $request -> $answer")
                val template =
                    eventTemplate<Event>(ClinkOffers.KIND, Nip44v2.encrypt(answer, key)) {
                        add(PTag.assemble(event.pubKey, null))
                        add(arrayOf("e", event.id))
                    }
                client.publish(keys.signSync<Event>(template.createdAt, template.kind, template.tags, template.content), setOf(relay))
            }
        }
}
