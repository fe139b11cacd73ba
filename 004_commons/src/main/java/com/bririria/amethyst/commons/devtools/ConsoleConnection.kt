package com.bririria.amethyst.commons.devtools

/**
 * Lifecycle state of the console connection.
 */
enum class ConsoleConnection { DISCONNECTED, CONNECTING, CONNECTED }
