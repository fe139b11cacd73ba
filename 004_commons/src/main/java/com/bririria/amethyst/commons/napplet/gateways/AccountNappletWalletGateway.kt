/*
 * Sends a NIP-47 pay-invoice request over the account's client to the connected wallet and turns
 * the answer into a Result. Success carries the preimage, which may be null; every other outcome
 * is a failure with a readable message.
 */
package com.bririria.amethyst.commons.napplet.gateways

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.napplet.NappletWalletGateway
import com.bririria.quartz.nip47WalletConnect.Nip47WalletConnect
import com.bririria.quartz.nip47WalletConnect.rpc.NwcErrorResponse
import com.bririria.quartz.nip47WalletConnect.rpc.PayInvoiceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.Request

/** Pays a napplet's invoice through the account's Nostr Wallet Connect wallet; without one it refuses. */
class AccountNappletWalletGateway(
    private val account: Account,
    private val timeoutMs: Long = 30_000L,
) : NappletWalletGateway {
    override suspend fun payInvoice(invoice: String): Result<String?> {
        // Without a connection the call fails at once, and no request is sent.
        val connection = account.nwcConnection.value ?: return Result.failure(IllegalStateException("No wallet is connected"))
        // Surrounding whitespace is trimmed from the invoice before it is sent. A null response
        // means [timeoutMs] passed with no answer.
        return when (val response = Nip47WalletConnect.send(account.client, connection, Request.payInvoice(invoice.trim()), timeoutMs)) {
            // An error response fails with its message, or with its code if there is no message.
            // Any other response type fails with `The wallet refused`.
            null -> Result.failure(IllegalStateException("The wallet did not answer"))
            is PayInvoiceSuccessResponse -> Result.success(response.result?.preimage)
            else -> Result.failure(IllegalStateException((response as? NwcErrorResponse)?.error?.let { it.message ?: it.code } ?: "The wallet refused"))
        }
    }
}
