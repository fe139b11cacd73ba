package com.bririria.amethyst.commons.relayClient.paging

import androidx.compose.runtime.Immutable

/** Where a backwards walk through a feed's history stands: [exhausted] once no relay has older events. */
@Immutable
data class PagingStatus(
    val exhausted: Boolean = false,
)
