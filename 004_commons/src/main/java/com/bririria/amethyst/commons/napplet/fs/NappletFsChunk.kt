package com.bririria.amethyst.commons.napplet.fs

/** A chunk of bytes read from a handle, plus the handle's current size. */
class NappletFsChunk(
    val bytes: ByteArray,
    /** Current size of the handle at read time, when known. */
    val size: Long?,
)
