/*
 * Checks how WalletViewModel turns a get_balance answer into a WalletInfo: the answer function is
 * passed to fetchBalance, and the stored entry under the wallet key must carry either a balance or
 * an error text with the fetching flag cleared.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import com.bririria.quartz.nip47WalletConnect.rpc.GetBalanceSuccessResponse
import com.bririria.quartz.nip47WalletConnect.rpc.NwcErrorResponse
import com.bririria.quartz.nip47WalletConnect.rpc.Response
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class WalletViewModelTest {
    /**
     * Runs one fetch under key "w" and also asserts the fetching flag is off afterwards, so every
     * case checks that.
     */
    private fun balanceAfter(answer: suspend () -> Response?): WalletInfo {
        val model = WalletViewModel()
        runBlocking { model.fetchBalance("w", answer) }
        return model.wallets.value.getValue("w").also { assertFalse(it.fetchingBalance) }
    }

    @Test
    fun theBalanceIsWholeSatsOfTheMillisatsAndEachFailureSaysWhy() {
        // 1_999 msats truncates to 1 whole sat, not rounded up to 2.
        assertEquals(1L, balanceAfter { GetBalanceSuccessResponse(GetBalanceSuccessResponse.BalanceResult(1_999)) }.balanceSats)
        assertEquals("Quota exceeded", balanceAfter { NwcErrorResponse("get_balance", NwcErrorResponse.NwcError("QUOTA_EXCEEDED", "Quota exceeded")) }.balanceError)
        // With no message in the error, a generic text is used instead of the code.
        assertEquals("The balance request failed", balanceAfter { NwcErrorResponse("get_balance", NwcErrorResponse.NwcError("OTHER", null)) }.balanceError)
        assertEquals("The wallet request failed: no balance in the answer to get_balance", balanceAfter { Response.Unreadable("get_balance") }.balanceError)
        // A null answer means no reply came, and is reported as a timeout.
        assertEquals("The wallet request failed: The wallet did not answer in time", balanceAfter { null }.balanceError)
    }
}
