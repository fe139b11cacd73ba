/*
 * Derives 32-byte plane keys by hashing a label with the community root and other parts, and moves
 * events on those planes. publicChannelKey and controlKey derive a key from the root, and heldKey
 * reads a private channel's key from the user's list entry. seal takes any such key, encrypts the
 * inner event under one derivation of it and signs the wrap with a key pair from another. open
 * checks the wrap's kind and author against the same key, decrypts it and verifies the inner
 * signature. A key opens only the wraps that seal made with that same key.
 */
package com.bririria.quartz.concord.cord03Channels

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.concord.cord02Community.ConcordCommunityListEntry
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.crypto.verify
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip44Encryption.Nip44v2

/**
 * The keys of a community's planes and how events travel on them. Every plane (the control plane,
 * each channel) has a 32-byte key; its events are kind-1059 wraps signed by the plane's own key
 * pair (derived from the key, so relays see one author per plane) whose content is the inner,
 * user-signed event, NIP-44 encrypted under the plane key.
 */
object ConcordChannelKeyring {
    /**
     * The kind of every wrap seal produces; open returns null for any other kind before it tries
     * to decrypt.
     */
    const val WRAP_KIND = 1059

    /**
     * Hashes the label's bytes followed by each part in order, with nothing between them. For
     * example, controlKey(root, 3) hashes "concord-control", then the 32 root bytes, then the byte
     * of "3".
     */
    private fun derive(
        label: String,
        vararg parts: ByteArray,
    ): ByteArray = sha256(parts.fold(label.encodeToByteArray()) { acc, p -> acc + p })

    /** The key of a public channel: every holder of the community's root can derive it. */
    fun publicChannelKey(
        root: HexKey,
        channelId: HexKey,
    ): ByteArray = derive("concord-channel", root.hexToByteArray(), channelId.hexToByteArray())

    /** The key of the control plane of [root] at [epoch]. */
    fun controlKey(
        root: HexKey,
        epoch: Int,
    ): ByteArray = derive("concord-control", root.hexToByteArray(), epoch.toString().encodeToByteArray())

    /** The key pair that signs the wraps of the plane of [key]. */
    fun planeKeyPair(key: ByteArray): KeyPair = KeyPair(derive("concord-plane", key))

    /**
     * The public key of the plane's key pair, in hex. Every wrap on the plane carries it as
     * author, and open compares it with the wrap's pubKey.
     */
    fun planeAddress(key: ByteArray): HexKey = planeKeyPair(key).pubKey.toHexKey()

    /** The keys [entry] holds for a private channel, oldest first. */
    fun heldKeys(
        entry: ConcordCommunityListEntry,
        channelId: HexKey,
    ): List<ByteArray> = entry.channelKeys[channelId].orEmpty().map { it.hexToByteArray() }

    /** The current key [entry] holds for the private channel [channelId], or null. */
    fun heldKey(
        entry: ConcordCommunityListEntry,
        channelId: HexKey,
    ): ByteArray? = heldKeys(entry, channelId).lastOrNull()

    /** [inner] sealed on the plane of [key]: a wrap signed by the plane's key pair. */
    fun seal(
        key: ByteArray,
        inner: Event,
        createdAt: Long = inner.createdAt,
    ): Event {
        // The encryption key comes from the plane key under the "concord-seal" label, so it
        // differs from the signing secret derived under "concord-plane".
        val content = Nip44v2.encrypt(inner.toJson(), derive("concord-seal", key))
        // Signed with no tags. By default it takes the inner event's createdAt, so the wrap shows
        // the same time unless the caller passes another.
        return NostrSignerInternal(planeKeyPair(key)).signSync(createdAt, WRAP_KIND, emptyArray(), content)
    }

    /** The inner event of [wrap] on the plane of [key], or null when it is not one or its signature fails. */
    fun open(
        key: ByteArray,
        wrap: Event,
    ): Event? =
        runCatching {
            // Because runCatching is inline, this return leaves open itself with null when the
            // kind is wrong or the author is not the plane's address.
            if (wrap.kind != WRAP_KIND || wrap.pubKey != planeAddress(key)) return null
            // A failed decryption or unparsable JSON throws, and runCatching turns that into null.
            // An inner event whose own signature fails verify is also dropped to null.
            Event.fromJson(Nip44v2.decrypt(wrap.content, derive("concord-seal", key))).takeIf { it.verify() }
        }.getOrNull()
}
