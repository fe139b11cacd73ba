/*
 * Models the redeem screen as a closed set of states, so a `when` over them must cover every case,
 * and only failure and completion carry data.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import org.jetbrains.compose.resources.StringResource

/** Where the redeem screen stands: waiting for consent, redeeming, failed (with its message), or done. */
internal sealed class RedeemState {
    object AwaitingConsent : RedeemState()

    object Working : RedeemState()

    class Failed(
        val messageRes: StringResource,
        val canRetry: Boolean,
    ) : RedeemState()

    class Done(
        val communityId: String,
    ) : RedeemState()
}
