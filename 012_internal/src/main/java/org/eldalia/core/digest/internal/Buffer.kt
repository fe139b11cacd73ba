/*
 * Gives a raw byte array its own distinct type inside this module.
 */
package org.eldalia.core.digest.internal

/**
 * Equality compares array references, not the bytes they hold.
 */
@JvmInline
internal value class Buffer(val value: ByteArray)
