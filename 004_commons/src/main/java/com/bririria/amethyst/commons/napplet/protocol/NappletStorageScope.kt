/*
 * Lists the stores a storage request may target; SHARED is the only one.
 */
package com.bririria.amethyst.commons.napplet.protocol

/** Which key-value store a storage request addresses. */
enum class NappletStorageScope {
    SHARED,
}
