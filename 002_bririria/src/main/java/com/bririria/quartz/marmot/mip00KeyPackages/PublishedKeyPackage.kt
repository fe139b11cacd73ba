package com.bririria.quartz.marmot.mip00KeyPackages

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** A key package a user published so that others can add them to MLS groups (Marmot MIP-00). */
interface PublishedKeyPackage {
    /** The `mls_ciphersuite` code, such as `0x0001`. */
    fun mlsCiphersuite(): String?

    /** The `mls_protocol_version`, such as `1.0`. */
    fun mlsProtocolVersion(): String?

    /** The relays of the `relays` tag, where welcomes are to be sent; null without the tag. */
    fun allRelays(): List<NormalizedRelayUrl>?

    /** The `client` that published it. */
    fun clientName(): String?
}
