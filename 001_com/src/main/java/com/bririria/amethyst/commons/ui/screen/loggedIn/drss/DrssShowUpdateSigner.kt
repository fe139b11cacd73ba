/*
 * Runs the show update inside model.reportSignerErrors by building a DrssShowUpdateAction from the
 * same five values, so the form state is read when that action runs rather than when this object
 * is built.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.quartz.drss.show.DrssShowEvent

class DrssShowUpdateSigner(
    private val model: BaseAccountViewModel,
    private val account: Account,
    private val show: DrssShowEvent,
    private val content: String,
    private val nameDelegate: MutableState<String>,
    private val onAirDelegate: MutableState<Boolean>,
) {
    suspend fun run() {
        // Every constructor value except model is forwarded unchanged; model only supplies the
        // reportSignerErrors wrapper around the action.
        model.reportSignerErrors {
            DrssShowUpdateAction(
                account = account,
                show = show,
                content = content,
                nameDelegate = nameDelegate,
                onAirDelegate = onAirDelegate,
            ).run()
        }
    }
}
