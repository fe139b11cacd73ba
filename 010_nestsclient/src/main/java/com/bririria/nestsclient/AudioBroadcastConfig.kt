package com.bririria.nestsclient

/** How the user's voice is encoded for a room. */
data class AudioBroadcastConfig(
    val channelCount: Int = 1,
)
