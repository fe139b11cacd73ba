package com.bririria.amethyst.commons.napplet.fs

/** A read chunk and an optional independently observed byte length. */
class NappletFsChunk(
    val bytes: ByteArray,
    val size: Long?,
)
