/*
 * Wraps an Account for screens with small identity checks, a notice stream and a way to run
 * account actions that may need signing. launchSigner starts reportSignerErrors on the IO
 * dispatcher in viewModelScope, so the work stops when the view model is cleared. Every failure
 * except cancellation is logged and emitted through notify.
 */
package com.bririria.amethyst.commons.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.notices.ActionFailed
import com.bririria.amethyst.commons.notices.UserNotice
import com.bririria.quartz.nip01Core.signers.SignerExceptions
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * The screens' handle on the logged-in [account]: runs its signing actions off the UI thread and
 * turns their failures into [notices] instead of crashes.
 */
open class BaseAccountViewModel(
    val account: Account,
) : ViewModel() {
    /**
     * Buffers 16 notices and drops the oldest beyond that, so the tryEmit in notify never suspends
     * or fails. With no subscriber, a notice is lost.
     */
    private val noticeFlow = MutableSharedFlow<UserNotice>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** One-shot messages for the user (failed actions, ...); the shell shows them. */
    val notices: SharedFlow<UserNotice> = noticeFlow

    fun userProfile(): User = account.userProfile()

    fun isLoggedUser(user: User?): Boolean = user?.pubkeyHex == account.pubKey

    fun isLoggedUser(pubKeyHex: String?): Boolean = pubKeyHex == account.pubKey

    fun notify(notice: UserNotice) {
        noticeFlow.tryEmit(notice)
    }

    /**
     * Runs [action]; a signer that refuses, times out or can't sign (read-only login), or any
     * other failure, becomes an [ActionFailed] notice.
     */
    suspend fun reportSignerErrors(action: suspend () -> Unit) {
        try {
            action()
        } catch (e: CancellationException) {
            // Rethrown so that a cleared view model or cancelled job ends quietly instead of
            // reporting a failed action.
            throw e
        } catch (e: SignerExceptions) {
            // The signer case must stay before the Exception catch; only the log line differs, and
            // the user sees the same ActionFailed notice.
            Log.w("AccountViewModel", "The signer did not sign: ${e.message}")
            notify(ActionFailed(e))
        } catch (e: Exception) {
            Log.w("AccountViewModel", "An action failed", e)
            notify(ActionFailed(e))
        }
    }

    /** Starts [action] in the background, reporting its failures as [reportSignerErrors] does. */
    fun launchSigner(action: suspend () -> Unit): Job = viewModelScope.launch(Dispatchers.IO) { reportSignerErrors(action) }
}
