package com.bririria.marmot.client

/**
 * Per-upload key material: the secret used to encrypt the media blob and the epoch it was
 * derived at.
 */
class MediaUploadKey(
    val mediaSecret: ByteArray,
    val epoch: Long,
)
