/*
 * Parses one n tag into an encryption public key.
 */
package com.bririria.quartz.experimental.decoupling.setup.tags

import com.bririria.quartz.nip01Core.core.HexKey

/** An `n` tag of an encryption-key list: one encryption public key. */
class EncryptionKeyTag(
    val pubkey: HexKey,
) {
    companion object {
        const val TAG_NAME = "n"

        /**
         * A tag with only a name, or with a blank value, gives null. Any entries after the value
         * are ignored.
         */
        fun parse(tag: Array<String>): EncryptionKeyTag? = if (tag.size > 1 && tag[0] == TAG_NAME && tag[1].isNotBlank()) EncryptionKeyTag(tag[1]) else null
    }
}
