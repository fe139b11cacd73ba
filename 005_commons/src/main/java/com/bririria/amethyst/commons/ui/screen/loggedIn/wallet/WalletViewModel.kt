/*
 * Keeps each wallet's display state in a map held in a StateFlow that screens collect through
 * wallets, and reads balances into it. Every change goes through updateWalletInfo, which runs each
 * read-modify-write under one mutex so that concurrent fetches for different wallets don't
 * overwrite each other's entries. fetchBalance applies markFetchingBalance, runs the request and,
 * on any failure, stores what fetchBalanceFailedTransform makes of the error.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.wallet_request_failed
import com.bririria.amethyst.commons.service.nwc.nwcTimeoutMessage
import com.bririria.amethyst.commons.ui.loadStringRes
import com.bririria.quartz.nip47WalletConnect.rpc.Response
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.compose.resources.StringResource

/** A wallet as a screen shows it: its balance in sats, whether it is being read, and why it could not be. */
@Immutable
data class WalletInfo(
    val id: String,
    val balanceSats: Long? = null,
    val fetchingBalance: Boolean = false,
    val balanceError: String? = null,
)

/** The wallets' [WalletInfo], by wallet id, and the reading of their balances. */
class WalletViewModel {
    /**
     * The mutex is not reentrant, so a transform passed to updateWalletInfo must not call it
     * again, or the coroutine waits on itself.
     */
    private val mutex = Mutex()
    private val state = MutableStateFlow<Map<String, WalletInfo>>(emptyMap())

    val wallets: StateFlow<Map<String, WalletInfo>> = state

    /** Replaces the info of [walletId] (a blank one at first) by what [transform] makes of it. */
    suspend fun updateWalletInfo(
        walletId: String,
        transform: suspend (WalletInfo) -> WalletInfo,
    ) = mutex.withLock {
        // A wallet seen for the first time starts from WalletInfo(walletId), with no balance, not
        // fetching and no error.
        state.value = state.value + (walletId to transform(state.value[walletId] ?: WalletInfo(walletId)))
    }

    suspend fun text(
        resource: StringResource,
        vararg formatArgs: Any?,
    ): String = loadStringRes(resource, *formatArgs)

    suspend fun unreadableResponseError(response: Response): String = text(Res.string.wallet_request_failed, "no balance in the answer to ${response.resultType}")

    /** Reads the balance of [walletId] through [request], whose null means the wallet did not answer. */
    suspend fun fetchBalance(
        walletId: String,
        request: suspend () -> Response?,
    ) {
        updateWalletInfo(walletId, markFetchingBalance)
        try {
            // A null response becomes an exception that carries the NWC timeout message, so it
            // takes the same failure path as a thrown error.
            fetchBalanceForWalletUpdate(request() ?: throw IllegalStateException(nwcTimeoutMessage()), walletId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown instead of being recorded as a balance error.
            throw e
        } catch (e: Exception) {
            updateWalletInfo(walletId, fetchBalanceFailedTransform(e))
        }
    }
}
