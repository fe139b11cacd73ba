// Stands in for a Nostr Wallet Connect wallet service (NIP-47) and the lightning node behind it: it
// listens on a relay for kind-23194 requests to its key, and answers get_balance, make_invoice and
// pay_invoice (NIP-44 encrypted, kind 23195) against its own ledger: each connection it hands out is
// an account with a balance, invoices are ones it issued (their amount is read back from the invoice
// text), and paying one moves the amount from the payer's account to the issuer's. It also serves each
// account's lightning address (LNURL-pay over plain HTTP on this machine), whose invoices that account
// issues. See the README, "Stand-ins".
package com.bririria.stubs.nwc

import com.bririria.crypto.random.RandomInstance
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.client.NostrClient
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.RelayUrlNormalizer
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip01Core.signers.eventTemplate
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.quartz.nip47WalletConnect.events.NwcInfoEvent
import com.bririria.quartz.nip47WalletConnect.rpc.GetBalanceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.MakeInvoiceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.NwcErrorResponse
import com.bririria.quartz.nip47WalletConnect.rpc.PayInvoiceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.Request
import com.bririria.quartz.nip47WalletConnect.rpc.Response
import com.bririria.quartz.nip57Zaps.ZapReceiptEvent
import com.bririria.quartz.utils.TimeUtils
import com.bririria.quartz.experimental.clink.common.SatRange
import com.bririria.quartz.nip61Nutzaps.NutzapInfoEvent
import com.bririria.quartz.nip87Ecash.cashu.CashuMintEvent
import com.bririria.quartz.nipBCOnchainZaps.OnchainZapEvent
import com.bririria.quartz.nipBCOnchainZaps.chain.HttpOnchainBackend
import com.bririria.stubs.cashu.LocalCashuMint
import com.bririria.stubs.chain.LocalChainBackend
import com.bririria.stubs.clink.LocalClinkPeer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/** A wallet service on [relay] through [client]; [log] gets one line per request. */
class LocalNwcWallet(
    private val client: INostrClient,
    private val relay: NormalizedRelayUrl,
    private val log: (String) -> Unit = ::println,
) {
    private val service = NostrSignerInternal(KeyPair())
    private val subId = client.newSubId()

    private class Account(
        val name: String,
        var balanceMsats: Long,
    )

    private class Invoice(
        val payee: Account,
        val amountMsats: Long,
        val preimage: ByteArray,
        var paid: Boolean = false,
    )

    /** The accounts, by the public key of their connection's secret. */
    private val accounts = ConcurrentHashMap<HexKey, Account>()
    private val invoices = ConcurrentHashMap<String, Invoice>()

    private var http: HttpServer? = null

    /** Opens an account [name] holding [balanceSats]; its `nostr+walletconnect://` address. */
    fun addWallet(
        name: String,
        balanceSats: Long,
    ): String {
        val secret = KeyPair()
        accounts[secret.pubKey.toHexKey()] = Account(name, balanceSats * 1000)
        return Nip47WalletConnect.build(service.pubKey, listOf(relay), secret.privKey!!.toHexKey(), http?.let { lightningAddress(name) })
    }

    /** For other stand-ins on this node (a mint, a CLINK receiver): a new invoice of [amountMsats] to the account [name]. */
    fun issueInvoice(
        name: String,
        amountMsats: Long,
    ): String = synchronized(this) { issue(accounts.values.first { it.name == name }, amountMsats).first }

    /** Whether the node's invoice [invoice] is paid. */
    fun isPaid(invoice: String): Boolean = invoices[invoice]?.paid == true

    /** The lightning address of the account [name], once [serveLightningAddresses] runs. */
    fun lightningAddress(name: String): String = "$name@127.0.0.1:${http!!.address.port}"

    /**
     * Serves LNURL-pay over plain HTTP on 127.0.0.1:[port] (0 picks a free one): the lightning address
     * `name@127.0.0.1:port` of each account gets invoices issued by that account.
     */
    fun serveLightningAddresses(port: Int = 0): LocalNwcWallet {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val name = path.removePrefix("/.well-known/lnurlp/").removePrefix("/lnurlp/").substringBefore('/')
            val account = accounts.values.firstOrNull { it.name == name }
            val base = "http://127.0.0.1:${server.address.port}"
            val amount = exchange.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("amount=") }?.substringAfter('=')?.toLongOrNull()
            val (code, body) =
                when {
                    account == null -> 404 to buildJsonObject { put("status", "ERROR"); put("reason", "No such user: $name") }
                    path.startsWith("/.well-known/lnurlp/") ->
                        200 to
                            buildJsonObject {
                                put("tag", "payRequest")
                                put("callback", "$base/lnurlp/$name/callback")
                                put("minSendable", 1000)
                                put("maxSendable", 100_000_000_000)
                                put("metadata", "[[\"text/plain\",\"Pay $name\"]]")
                                put("commentAllowed", 140)
                            }
                    // The amount is not checked against minSendable and maxSendable, and the
                    // comment that commentAllowed advertises is never read.
                    amount == null || amount <= 0 -> 400 to buildJsonObject { put("status", "ERROR"); put("reason", "No amount") }
                    else -> 200 to buildJsonObject { put("pr", synchronized(this@LocalNwcWallet) { issue(account, amount).first }); put("routes", JsonArray(emptyList())) }
                }
            log("LNURL ${exchange.requestURI} -> $code $body")
            val bytes = body.toString().encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        http = server
        return this
    }

    /** A new invoice of [amountMsats] to [payee]: its text and its preimage. */
    private fun issue(
        payee: Account,
        amountMsats: Long,
    ): Pair<String, ByteArray> {
        val preimage = RandomInstance.bytes(32)
        // Only the prefix and the amount follow BOLT11: the rest is the payment hash in bech32,
        // with no timestamp, tagged fields, signature or checksum, so a real BOLT11 decoder
        // rejects it. For example, 2,100,000 msats gives "21000n", and 150 msats gives "1500p".
        val invoice = "lnbc" + (if (amountMsats % 100 == 0L) "${amountMsats / 100}n" else "${amountMsats * 10}p") + "1" + bech32Text(sha256(preimage))
        invoices[invoice] = Invoice(payee, amountMsats, preimage)
        return invoice to preimage
    }

    fun start(): LocalNwcWallet {
        val info = eventTemplate<NwcInfoEvent>(NwcInfoEvent.KIND, "get_balance make_invoice pay_invoice") { add(arrayOf("encryption", Nip47WalletConnect.ENCRYPTION)) }
        client.publish(service.signSync<Event>(info.createdAt, info.kind, info.tags, info.content), setOf(relay))
        val filter = Filter(kinds = listOf(Nip47WalletConnect.REQUEST_KIND), tags = mapOf("p" to listOf(service.pubKey)), since = TimeUtils.now() - 60)
        client.openReqSubscription(subId, mapOf(relay to listOf(filter)), listener)
        return this
    }

    fun stop() {
        client.close(subId)
        http?.stop(0)
    }

    private val listener =
        object : IRequestListener {
            override fun onEvent(
                relay: NormalizedRelayUrl,
                event: Event,
                isLive: Boolean,
            ) {
                if (event.kind != Nip47WalletConnect.REQUEST_KIND) return
                val key = Nip47WalletConnect.conversationKey(service.keyPair.privKey!!, event.pubKey)
                val request = runCatching { Request.parse(Nip44v2.decrypt(event.content, key)) }.getOrNull() ?: return
                val response = synchronized(this@LocalNwcWallet) { answer(accounts[event.pubKey], request) }
                log("NWC ${request.method} from ${accounts[event.pubKey]?.name ?: event.pubKey.take(8)}: ${response.toJson()}")
                val template =
                    eventTemplate<Event>(Nip47WalletConnect.RESPONSE_KIND, Nip44v2.encrypt(response.toJson(), key)) {
                        add(PTag.assemble(event.pubKey, null))
                        add(arrayOf("e", event.id))
                    }
                client.publish(service.signSync<Event>(template.createdAt, template.kind, template.tags, template.content), setOf(relay))
            }
        }

    private fun error(
        request: Request,
        code: String,
        message: String,
    ) = NwcErrorResponse(request.method, NwcErrorResponse.NwcError(code, message))

    private fun answer(
        account: Account?,
        request: Request,
    ): Response {
        if (account == null) return error(request, NwcErrorResponse.UNAUTHORIZED, "This connection is unknown to the wallet")
        return when (request.method) {
            Request.GET_BALANCE -> GetBalanceSuccessResponse(GetBalanceSuccessResponse.BalanceResult(account.balanceMsats))
            Request.MAKE_INVOICE -> {
                // Only the amount is read: the description, description_hash and expiry that
                // NIP-47 allows for make_invoice are ignored.
                val amount = request.number("amount")?.takeIf { it > 0 } ?: return error(request, NwcErrorResponse.OTHER, "The invoice needs an amount")
                val (invoice, preimage) = issue(account, amount)
                MakeInvoiceSuccessResponse(MakeInvoiceSuccessResponse.MakeInvoiceResult(invoice, sha256(preimage).toHexKey(), amount))
            }
            Request.PAY_INVOICE -> {
                // Only the invoice is read: the amount parameter, which NIP-47 allows for invoices
                // that carry none, is ignored.
                val text = request.text("invoice")?.trim()?.lowercase()?.removePrefix("lightning:") ?: return error(request, NwcErrorResponse.OTHER, "No invoice")
                val invoice = invoices[text] ?: return error(request, NwcErrorResponse.NOT_FOUND, "Unknown invoice: this wallet service did not issue it")
                val amount = ZapReceiptEvent.bolt11AmountSats(text)?.multiply(BigDecimal(1000))?.toLong()
                when {
                    amount != invoice.amountMsats -> error(request, NwcErrorResponse.PAYMENT_FAILED, "The invoice's amount does not match")
                    invoice.paid -> error(request, NwcErrorResponse.PAYMENT_FAILED, "The invoice is already paid")
                    account.balanceMsats < amount -> error(request, NwcErrorResponse.INSUFFICIENT_BALANCE, "Insufficient balance")
                    else -> {
                        // The payment settles at once, with no route and no fee, unlike a
                        // lightning payment.
                        account.balanceMsats -= amount
                        invoice.payee.balanceMsats += amount
                        invoice.paid = true
                        PayInvoiceSuccessResponse(PayInvoiceSuccessResponse.PayInvoiceResult(invoice.preimage.toHexKey()))
                    }
                }
            }
            else -> error(request, NwcErrorResponse.NOT_IMPLEMENTED, "${request.method} is not supported")
        }
    }

    /** [bytes] as bech32 characters (5 bits each), the data part of the invoice text. */
    private fun bech32Text(bytes: ByteArray): String {
        val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        return bits.chunked(5).joinToString("") { BECH32[it.padEnd(5, '0').toInt(2)].toString() }
    }

    private companion object {
        const val BECH32 = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    }
}

/**
 * Runs the wallet service on the relay of `NWC_RELAY` (default ws://127.0.0.1:7777) with two accounts,
 * "alice" and "bob", 10,000 sats each, and their lightning addresses on `NWC_LNURL_PORT` (default a free
 * port), and prints their addresses. Beside it, it runs the other payment stand-ins on the same node: a
 * CLINK peer (stubs/clink), a Cashu mint (stubs/cashu, `CASHU_MINT_PORT`) and a chain backend (stubs/chain,
 * `CHAIN_PORT`, a block every `CHAIN_BLOCK_SECONDS`, default 10), and prints the settings that reach them.
 * So that the program shows users to pay, it publishes, for each account, under a new key, a profile
 * (kind 0) with the account's lightning address, a CLINK offer and a Bitcoin address, a nutzap info event
 * (kind 10019) naming the mint, and a note; the mint's announcement (kind 38172); and bob's on-chain zap
 * (kind 8333) of alice's note.
 */
fun main() {
    val relay = RelayUrlNormalizer.normalizeOrNull(System.getenv("NWC_RELAY") ?: "ws://127.0.0.1:7777")!!
    val client = NostrClient()
    client.connect(setOf(relay))
    val wallet = LocalNwcWallet(client, relay).serveLightningAddresses(System.getenv("NWC_LNURL_PORT")?.toIntOrNull() ?: 0).start()
    val clink = LocalClinkPeer(client, relay, wallet).start()
    val mint = LocalCashuMint(wallet, System.getenv("CASHU_MINT_PORT")?.toIntOrNull() ?: 0).start()
    val chain = LocalChainBackend(System.getenv("CHAIN_PORT")?.toIntOrNull() ?: 0, System.getenv("CHAIN_BLOCK_SECONDS")?.toLongOrNull() ?: 10).start()
    fun publish(
        user: NostrSignerInternal,
        kind: Int,
        content: String,
        tags: Array<Array<String>> = emptyArray(),
    ) = user.signSync<Event>(TimeUtils.now(), kind, tags, content).also { client.publish(it, setOf(relay)) }
    println("Cashu mint: AMETHYST_CASHU_MINT=${mint.url}")
    val notes =
        listOf("alice", "bob").associateWith { name ->
            println("NWC wallet $name (10000 sats): ${wallet.addWallet(name, 10_000)}")
            println("Chain wallet $name (100000 sats): AMETHYST_ONCHAIN_BACKEND=${chain.addWallet(name, 100_000)}")
            val user = NostrSignerInternal(KeyPair())
            val offer = clink.addOffer("$name-tips", name, SatRange(1, 100_000))
            val profile =
                buildJsonObject {
                    put("name", name)
                    put("lud16", wallet.lightningAddress(name))
                    put("noffer", offer.toBech32())
                    put("bitcoin", LocalChainBackend.addressOf(name))
                }.toString()
            publish(user, 0, profile)
            val lockKey = "02" + KeyPair().pubKey.toHexKey()
            publish(user, NutzapInfoEvent.KIND, "", NutzapInfoEvent.build(listOf(mint.url), lockKey).tags)
            user to publish(user, 1, "Hi, I'm $name: pay me at ${wallet.lightningAddress(name)}")
        }
    val announcer = NostrSignerInternal(KeyPair())
    publish(announcer, CashuMintEvent.KIND, "", CashuMintEvent.build(mint.mintPubKey, mint.url, listOf(1, 2, 3, 4, 5, 6, 7), "regtest").tags)
    val (bob, _) = notes.getValue("bob")
    val (_, aliceNote) = notes.getValue("alice")
    runBlocking {
        val txid = HttpOnchainBackend(chain.addWallet("bob-zaps", 50_000)).send(LocalChainBackend.addressOf("alice"), 2_100, 2.0)
        val zap = OnchainZapEvent.build(txid, aliceNote.pubKey, 2_100, "On-chain zap from bob", aliceNote)
        publish(bob, zap.kind, zap.content, zap.tags)
    }
    Thread.currentThread().join()
}
