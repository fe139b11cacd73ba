package com.bririria.amethyst.commons.napplet.fs

/**
 * Signals a NUB-FS failure carrying one of the [NappletFsError] codes
 * (e.g. `not-found`, `permission-denied`). The message defaults to the code.
 */
class NappletFsException(
    val code: String,
    message: String? = null,
) : Exception(message ?: code)
