package com.bririria.amethyst.commons.devtools

/**
 * One timestamped entry in the session log.
 */
data class ConsoleFrame(
    val id: Long,
    val direction: FrameDirection,
    val text: String,
    val atMillis: Long,
    val label: String? = null,
    val system: ConsoleSystemEvent? = null,
)
