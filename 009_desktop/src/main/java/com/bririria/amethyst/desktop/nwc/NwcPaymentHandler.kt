/*
 * Runs three wallet requests over Nostr Wallet Connect and turns each raw answer into a small
 * result type. Every method goes through send, where a null answer means timeout, then matches the
 * answer's success type. Any other answer, or a success with no result body, becomes Error with
 * text from errorOf.
 */
package com.bririria.amethyst.desktop.nwc

import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.quartz.nip47WalletConnect.rpc.GetBalanceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.MakeInvoiceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.NwcErrorResponse
import com.bririria.quartz.nip47WalletConnect.rpc.PayInvoiceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.Request
import com.bririria.quartz.nip47WalletConnect.rpc.Response

/**
 * The Wallet screen's jobs against a Nostr Wallet Connect wallet, through the relay [client]:
 * make an invoice, pay one, read the balance. Each answers Success, the wallet's Error, or
 * Timeout when the wallet did not answer within [timeoutMs].
 */
class NwcPaymentHandler(
    private val client: INostrClient,
    private val timeoutMs: Long = 30_000L,
) {
    /**
     * Each result set is sealed, so a when over it must cover Success, Error and Timeout.
     */
    sealed interface InvoiceResult {
        class Success(val invoice: String) : InvoiceResult

        class Error(val message: String) : InvoiceResult

        data object Timeout : InvoiceResult
    }

    sealed interface PaymentResult {
        class Success(val preimage: String?) : PaymentResult

        class Error(val message: String) : PaymentResult

        data object Timeout : PaymentResult
    }

    sealed interface BalanceResult {
        class Success(val balanceMsats: Long) : BalanceResult

        class Error(val message: String) : BalanceResult

        data object Timeout : BalanceResult
    }

    suspend fun makeInvoice(
        connection: Nip47WalletConnect.Nip47URINorm,
        amountMillisats: Long,
        description: String?,
    ): InvoiceResult =
        when (val response = send(connection, Request.makeInvoice(amountMillisats, description))) {
            // A success answer with no result body still ends as Error, with the no-result text.
            null -> InvoiceResult.Timeout
            is MakeInvoiceSuccessResponse -> response.result?.let { InvoiceResult.Success(it.invoice) } ?: InvoiceResult.Error(errorOf(response))
            else -> InvoiceResult.Error(errorOf(response))
        }

    /**
     * Trims the pasted invoice before sending. Unlike the other two methods, a success with no
     * result body is still Success, with a null preimage.
     */
    suspend fun payInvoice(
        bolt11: String,
        connection: Nip47WalletConnect.Nip47URINorm,
    ): PaymentResult =
        when (val response = send(connection, Request.payInvoice(bolt11.trim()))) {
            null -> PaymentResult.Timeout
            is PayInvoiceSuccessResponse -> PaymentResult.Success(response.result?.preimage)
            else -> PaymentResult.Error(errorOf(response))
        }

    suspend fun getBalance(connection: Nip47WalletConnect.Nip47URINorm): BalanceResult =
        when (val response = send(connection, Request.getBalance())) {
            // The balance is passed on as the response gives it.
            null -> BalanceResult.Timeout
            is GetBalanceSuccessResponse -> response.result?.let { BalanceResult.Success(it.balance) } ?: BalanceResult.Error(errorOf(response))
            else -> BalanceResult.Error(errorOf(response))
        }

    /** The wallet's answer to [request], or null when it did not answer in time. */
    suspend fun send(
        connection: Nip47WalletConnect.Nip47URINorm,
        request: Request,
    ): Response? = Nip47WalletConnect.send(client, connection, request, timeoutMs)

    /**
     * Uses the error's message, else its code, else a fixed line naming the response's resultType.
     * A success type with no result always gets the fixed line, since it is not an
     * NwcErrorResponse.
     */
    private fun errorOf(response: Response): String =
        (response as? NwcErrorResponse)?.error?.let { it.message ?: it.code } ?: "The wallet sent no result for ${response.resultType}"
}
