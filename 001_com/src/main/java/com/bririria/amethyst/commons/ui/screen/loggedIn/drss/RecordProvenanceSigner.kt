/*
 * Runs a RecordProvenanceAction inside model.reportSignerErrors, forwarding the hex key, drss
 * state, article, account, chosen list and both form states unchanged.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.amethyst.commons.viewmodels.BaseAccountViewModel
import com.bririria.quartz.nip01Core.core.Address

/**
 * model is the only value held here that the action itself does not take.
 */
class RecordProvenanceSigner(
    private val model: BaseAccountViewModel,
    private val hex: String,
    private val drss: DrssState,
    private val article: Address,
    private val account: Account,
    private val chosen: Address?,
    private val sourceDelegate: MutableState<String>,
    private val noteDelegate: MutableState<String>,
) {
    suspend fun run() {
        model.reportSignerErrors {
            // A new action is built on each call to run, so the source and note text it trims come
            // from the MutableState holders at that moment, not at construction.
            RecordProvenanceAction(
                hex = hex,
                drss = drss,
                article = article,
                account = account,
                chosen = chosen,
                sourceDelegate = sourceDelegate,
                noteDelegate = noteDelegate,
            ).run()
        }
    }
}
