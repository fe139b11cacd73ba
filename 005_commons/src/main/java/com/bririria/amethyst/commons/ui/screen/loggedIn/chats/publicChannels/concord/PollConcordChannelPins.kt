/*
 * Keeps produced state filled with a channel's pins by loading them on the IO dispatcher and then
 * sleeping until the next pin expiry. Polling ends once nothing is left to expire.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.ProduceStateScope

import com.bririria.amethyst.commons.actions.ConcordChannelPins
import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.utils.TimeUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ConcordChannelPins?>.pollConcordChannelPins(
    account: Account,
    communityId: String,
    channelId: String,
) {
    while (true) {
        val pins =
            withContext(Dispatchers.IO) { account.concord.concordChannelPins(communityId, channelId) }
        value = pins
        val now = TimeUtils.now()
        // Reload shortly after the next pin expires; stop when nothing is pending expiry.
        val next = pins?.nextExpiry(now) ?: return
        // Times are in seconds, so next 100 and now 95 give 5 * 1000 + 250 = 5250 ms; the extra
        // 250 ms lets the reload land after the expiry.
        delay((next - now) * 1000 + 250)
    }
}
