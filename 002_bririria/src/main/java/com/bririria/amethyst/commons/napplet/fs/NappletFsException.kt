package com.bririria.amethyst.commons.napplet.fs

/** Failure carrying one of the [NappletFsError] codes; the message falls back to the code. */
class NappletFsException(
    val code: String,
    message: String? = null,
) : Exception(message ?: code)
