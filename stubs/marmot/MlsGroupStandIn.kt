// Stand-in for MLS (RFC 9420) group encryption: no MLS library is served here, and a whole MLS
// engine (ratchet tree, epochs, commits, welcomes) would outgrow its callers. A group is one shared
// 32-byte secret that the creator hands each member in a welcome; group messages are NIP-44 v2
// payloads under that secret; a key package carries random bytes in place of a KeyPackageBundle.
package com.bririria.stubs.marmot

import com.bririria.quartz.nip44Encryption.Nip44v2
import java.security.SecureRandom
import java.util.Base64

object MlsGroupStandIn {
    private val random = SecureRandom()

    /** A new group's secret (MLS: the exporter secret of its first epoch). */
    fun newGroupSecret(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    /**
     * All members seal and open with this one fixed secret for the whole life of the group, unlike
     * MLS, whose keys change at every epoch.
     */
    fun encrypt(
        plaintext: String,
        groupSecret: ByteArray,
    ): String = Nip44v2.encrypt(plaintext, groupSecret)

    /** Throws [IllegalArgumentException] when [payload] was not sealed with [groupSecret]. */
    fun decrypt(
        payload: String,
        groupSecret: ByteArray,
    ): String = Nip44v2.decrypt(payload, groupSecret)

    /** The content of a kind-443 key package: base64 bytes in place of a TLS KeyPackageBundle. */
    fun keyPackageContent(): String = Base64.getEncoder().encodeToString(ByteArray(64).also { random.nextBytes(it) })
}
