package com.bririria.quartz.nip17Dm.base

import androidx.compose.runtime.Immutable
import com.bririria.quartz.nip01Core.core.HexKey

/** A NIP-17 private chat room: the set of the other participants' keys, whatever their order. */
@Immutable
data class ChatroomKey(
    val users: Set<HexKey>,
)
