/*
 * Lists the three ways the app can use Tor.
 */
package com.bririria.amethyst.commons.tor

/** How the app reaches the network through Tor; anything but [OFF] counts as on. */
enum class TorType {
    OFF,

    /** A Tor daemon the app starts itself. */
    INTERNAL,

    /** A Tor daemon already running on this machine. */
    EXTERNAL,
}
