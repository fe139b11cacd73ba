/*
 * Sends an edited show to account.drss.updateShow, reading the name and on-air flag from Compose
 * state only when run is called, so edits made after construction are included.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.drss.show.DrssShowEvent

class DrssShowUpdateAction(
    private val account: Account,
    private val show: DrssShowEvent,
    private val content: String,
    private val nameDelegate: MutableState<String>,
    private val onAirDelegate: MutableState<Boolean>,
) {
    suspend fun run() {
        // The name is trimmed, and the Boolean becomes a status string: true gives "active", false
        // gives "retired".
        account.drss.updateShow(
            show,
            content,
            nameDelegate.value.trim(),
            if (onAirDelegate.value) "active" else "retired",
            account,
        )
    }
}
