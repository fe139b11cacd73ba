/*
 * Wraps secp256k1 for key creation, id hashing, signing and verification. It also adds Event
 * extensions that recompute the id and check the signature.
 */
package com.bririria.quartz.nip01Core.crypto

import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.kite.KiteWriter
import fr.acinq.secp256k1.Secp256k1

/**
 * NIP-01 keys, ids and BIP-340 Schnorr signatures, over the secp256k1 library.
 */
object Nip01Crypto {
    fun privKeyCreate(): ByteArray {
        // Retries until the 32 random bytes form a valid private key (nonzero and below the curve
        // order). A miss is very rare, so the loop almost always runs once.
        while (true) {
            val candidate = RandomInstance.bytes(32)
            if (isPrivKeyValid(candidate)) return candidate
        }
    }

    fun isPrivKeyValid(privKey: ByteArray): Boolean = privKey.size == 32 && Secp256k1.secKeyVerify(privKey)

    /** The x-only (32-byte) public key of [privKey]. */
    fun pubKeyCreate(privKey: ByteArray): ByteArray = Secp256k1.pubkeyCreate(privKey).copyOfRange(1, 33)

    /** The event id: sha256 of `[0,pubkey,created_at,kind,tags,content]`. */
    fun eventId(
        pubKey: HexKey,
        createdAt: Long,
        kind: Int,
        tags: TagArray,
        content: String,
    ): ByteArray = KiteWriter.idHash(pubKey, createdAt, kind, tags, content)

    /** A BIP-340 signature of the 32-byte [data], with fresh auxiliary randomness. */
    fun sign(
        data: ByteArray,
        privKey: ByteArray,
    ): ByteArray = Secp256k1.signSchnorr(data, privKey, RandomInstance.bytes(32))

    fun verify(
        signature: ByteArray,
        data: ByteArray,
        pubKey: ByteArray,
    ): Boolean = signature.size == 64 && data.size == 32 && pubKey.size == 32 && Secp256k1.verifySchnorr(signature, data, pubKey)
}

/** The id this event's fields hash to. */
fun Event.generateId(): HexKey = Nip01Crypto.eventId(pubKey, createdAt, kind, tags, content).toHexKey()

/** True if [Event.id] is the hash of the event's fields. */
fun Event.verifyId(): Boolean = generateId() == id

/** True if [Event.sig] is the author's signature of [Event.id]; malformed hex throws. */
fun Event.verifySignature(): Boolean = Nip01Crypto.verify(sig.hexToByteArray(), id.hexToByteArray(), pubKey.hexToByteArray())

/** True if the id matches the fields and the signature matches the id; malformed events give false. */
fun Event.verify(): Boolean =
    try {
        // && short-circuits, so a wrong id skips the signature check. Hex decoding errors from
        // either step land in the catch.
        verifyId() && verifySignature()
    } catch (e: Exception) {
        false
    }
