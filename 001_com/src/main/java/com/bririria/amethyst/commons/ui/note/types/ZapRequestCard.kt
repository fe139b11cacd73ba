package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey

/** What a zap request's card shows, read once from its event. */
@Immutable
data class ZapRequestCard(
    val amountSats: Long?,
    val recipients: List<HexKey>,
    val zappedEvent: HexKey?,
    val zappedAddress: Address?,
    val isPrivate: Boolean,
    val isAnonymous: Boolean,
)
