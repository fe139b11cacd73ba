package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.relayGroup

import com.bririria.amethyst.commons.model.chats.formatHistoryReachDate

/**
 * Renders an archive's history-reach date.
 */
internal val HistoryReachDateFormatter: (Long) -> String = ::formatHistoryReachDate
