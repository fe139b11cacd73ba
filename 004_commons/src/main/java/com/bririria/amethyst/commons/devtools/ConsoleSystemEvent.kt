package com.bririria.amethyst.commons.devtools

/**
 * Connection-lifecycle markers in the session log.
 */
enum class ConsoleSystemEvent { CONNECTING, CONNECTED, CLOSED, FAILED, INVALID_URL, SEND_FAILED, WAITING_FOR_TOR }
