/*
 * Checks NIP-47 wallet connect. A connection URI is parsed into wallet key, relays, secret and
 * optional lud16, and malformed URIs are refused. Wallet answers are read into typed responses
 * chosen by result_type, and a request from Request.makeInvoice and an error response are written
 * to JSON and read back. Bad URIs throw IllegalArgumentException, while Response.parse gives
 * Response.Unreadable for an answer whose result cannot be read and null for anything that is not
 * an answer.
 */
package com.bririria.quartz.nip47WalletConnect

import com.bririria.quartz.nip47WalletConnect.rpc.GetBalanceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.MakeInvoiceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.NwcErrorResponse
import com.bririria.quartz.nip47WalletConnect.rpc.PayInvoiceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.Request
import com.bririria.quartz.nip47WalletConnect.rpc.Response
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class Nip47WalletConnectTest {
    private val wallet = "b889ff5b1513b641e2a139f661a661364979c5beee91842f8f0ef42ab558e9d4"
    private val secret = "71ac6f7ef38a118979dbd1d0d98047e6a6f982fcaa7c5489f6f73271dfb30698"

    @Test
    fun anAddressGivesTheWalletKeyItsRelaysSecretAndLightningAddress() {
        // The first relay is percent-encoded and the second is not; both forms, and the encoded @
        // in lud16, must be decoded.
        val uri = Nip47WalletConnect.parse("nostr+walletconnect://$wallet?relay=wss%3A%2F%2Frelay.example.com&relay=ws://127.0.0.1:7777&secret=$secret&lud16=alice%40example.com")
        assertEquals(wallet, uri.pubKeyHex)
        // Relays come back normalized with a trailing slash, in the order given.
        assertEquals(listOf("wss://relay.example.com/", "ws://127.0.0.1:7777/"), uri.relays.map { it.url })
        assertEquals(secret, uri.secret)
        assertEquals("alice@example.com", uri.lud16)
        // Writing with toUri and parsing again must give an equal object, so no field is lost in
        // writing.
        assertEquals(uri, Nip47WalletConnect.parse(uri.toUri()))
    }

    @Test
    fun anAddressWithoutSchemeKeyRelayOrSecretIsRefused() {
        // Each string breaks one rule: wrong scheme, a key that is not 64 hex characters, no
        // relay, no secret, or a secret that is not hex.
        for (bad in listOf(
            "bunker://$wallet?relay=ws://127.0.0.1:7777&secret=$secret",
            "nostr+walletconnect://abc?relay=ws://127.0.0.1:7777&secret=$secret",
            "nostr+walletconnect://$wallet?secret=$secret",
            "nostr+walletconnect://$wallet?relay=ws://127.0.0.1:7777",
            "nostr+walletconnect://$wallet?relay=ws://127.0.0.1:7777&secret=xyz",
        )) {
            // bad is passed as the failure message, so a failing case names itself.
            assertFailsWith<IllegalArgumentException>(bad) { Nip47WalletConnect.parse(bad) }
        }
    }

    @Test
    fun answersAreReadByTheirResultTypeAndAnErrorWinsOverAResult() {
        // An explicit null error counts as no error.
        val balance = Response.parse("""{"result_type":"get_balance","error":null,"result":{"balance":21000}}""")
        assertEquals(21_000L, assertIs<GetBalanceSuccessResponse>(balance).result?.balance)
        val paid = Response.parse("""{"result_type":"pay_invoice","result":{"preimage":"ab"}}""")
        assertEquals("ab", assertIs<PayInvoiceSuccessResponse>(paid).result?.preimage)
        val made = Response.parse("""{"result_type":"make_invoice","result":{"type":"incoming","invoice":"lnbc210n1qq","amount":21000}}""")
        assertEquals("lnbc210n1qq", assertIs<MakeInvoiceSuccessResponse>(made).result?.invoice)
        // Both error and result are present; the error decides the response type.
        val refused = Response.parse("""{"result_type":"pay_invoice","error":{"code":"INSUFFICIENT_BALANCE","message":"low"},"result":{"preimage":"ab"}}""")
        assertEquals("INSUFFICIENT_BALANCE", assertIs<NwcErrorResponse>(refused).error?.code)
        assertEquals("low", refused.error?.message)
        // An answer without a readable result, or not an answer at all.
        assertIs<Response.Unreadable>(Response.parse("""{"result_type":"get_balance","result":{"balance":"lots"}}"""))
        // Without result_type the JSON is not taken as an answer.
        assertNull(Response.parse("""{"result":{}}"""))
        assertNull(Response.parse("not json"))
    }

    @Test
    fun aRequestAndAnAnswerReadBackAsWritten() {
        val request = Request.parse(Request.makeInvoice(21_000, "coffee").toJson())!!
        assertEquals(Request.MAKE_INVOICE, request.method)
        // number and text look up request parameters by name.
        assertEquals(21_000L, request.number("amount"))
        assertEquals("coffee", request.text("description"))
        val error = Response.parse(NwcErrorResponse("pay_invoice", NwcErrorResponse.NwcError("NOT_FOUND", "unknown")).toJson())
        assertEquals("unknown", assertIs<NwcErrorResponse>(error).error?.message)
    }
}
