package com.bririria.amethyst.commons.model.nip52Calendar

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey

/** The followed users who accepted each calendar event, by the event's address. */
@Immutable
data class FollowsGoing(
    val going: Map<Address, Set<HexKey>> = emptyMap(),
)
