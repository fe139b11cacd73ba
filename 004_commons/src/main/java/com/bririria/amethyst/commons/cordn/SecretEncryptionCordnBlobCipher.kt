/*
 * Adapts SecretEncryption to the cordn client's blob cipher interface, creating it lazily on first
 * use and turning a null decrypt result into an IllegalStateException.
 */
package com.bririria.amethyst.commons.cordn

import com.bririria.amethyst.commons.model.preferences.SecretEncryption
import com.bririria.cordn.client.CordnBlobCipher

class SecretEncryptionCordnBlobCipher : CordnBlobCipher {
    private val encryption: SecretEncryption by lazy { SecretEncryption() }

    override fun encrypt(bytes: ByteArray): ByteArray = encryption.encrypt(bytes)

    override fun decrypt(bytes: ByteArray): ByteArray = encryption.decrypt(bytes)
        ?: error("not a cordn blob: ${bytes.size} bytes")
}
