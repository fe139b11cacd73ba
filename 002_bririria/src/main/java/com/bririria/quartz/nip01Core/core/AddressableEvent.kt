/*
 * Gives an event its replaceable identity, with addressTag derived from address().
 */
package com.bririria.quartz.nip01Core.core

/** An event that a newer one of the same [address] replaces. */
interface AddressableEvent {
    fun dTag(): String

    fun address(): Address

    fun addressTag(): String = address().toValue()
}
