/*
 * remintBundleAt and revokeAt produce signed wraps, and classifyInvite later ranks them. Both
 * sides derive the same symmetric key from the token, so reading a bundle takes the token.
 * Checking the author ties every wrap to its link's key.
 */
package com.bririria.amethyst.commons.actions

import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.concord.cord05Invites.ConcordInviteBundle
import com.bririria.quartz.concord.cord05Invites.InviteBundleStatus
import com.bririria.quartz.concord.cord05Invites.ParsedInviteLink
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.crypto.verify
import com.bririria.quartz.nip01Core.signers.NostrSignerInternal
import com.bririria.quartz.nip44Encryption.Nip44v2
import com.bririria.quartz.utils.TimeUtils
import kotlinx.serialization.json.Json

/**
 * Invite links and their bundles. A link's bundle is a kind-1059 event signed by the link's own
 * key, its content the [ConcordInviteBundle] NIP-44 encrypted under a key derived from the link's
 * token; the newest bundle of that key that the token opens is the one that counts, so a refresh or
 * a revocation is a newer bundle.
 */
object ConcordActions {
    private val JSON = Json { ignoreUnknownKeys = true }

    fun parseInviteLink(link: String): ParsedInviteLink? = ParsedInviteLink.parse(link)

    /**
     * SHA-256 of a fixed label followed by the token, so the same token always gives the same key
     * when writing and when reading.
     */
    private fun bundleKey(token: ByteArray): ByteArray = sha256("concord-invite".encodeToByteArray() + token)

    /** [bundle] as the link's bundle at [now], signed by the link's key [signerSk]. */
    fun remintBundleAt(
        signerSk: ByteArray,
        token: ByteArray,
        bundle: ConcordInviteBundle,
        now: Long,
    ): Event {
        val content = Nip44v2.encrypt(JSON.encodeToString(ConcordInviteBundle.serializer(), bundle), bundleKey(token))
        // The wrap has kind 1059 and no tags. Its createdAt is the given [now], which ranks it
        // against the link's older bundles.
        return NostrSignerInternal(KeyPair(signerSk)).signSync(now, 1059, emptyArray(), content)
    }

    /** A bundle that ends the link, newer than any before it. */
    fun revokeAt(
        signerSk: ByteArray,
        token: ByteArray,
        now: Long,
    ): Event = remintBundleAt(signerSk, token, ConcordInviteBundle(revoked = true), now)

    /** What [wraps] hold for the link of [author] and [token]: the newest bundle that opens decides. */
    fun classifyInvite(
        wraps: List<Event>,
        author: String,
        token: ByteArray,
        now: Long = TimeUtils.now(),
    ): InviteBundleStatus {
        val key = bundleKey(token)
        val newest =
            wraps
                .filter { it.pubKey == author && it.kind == 1059 && it.verify() }
                .mapNotNull { wrap ->
                    runCatching { wrap.createdAt to JSON.decodeFromString(ConcordInviteBundle.serializer(), Nip44v2.decrypt(wrap.content, key)) }.getOrNull()
                }.maxWithOrNull(compareBy({ it.first }, { it.second.revoked }))
                ?.second ?: return InviteBundleStatus.Missing
        return when {
            newest.revoked -> InviteBundleStatus.Revoked
            newest.version != ConcordInviteBundle.VERSION -> InviteBundleStatus.Incompatible
            // Checked after revocation and version. An expiresAt of 0 never expires; expiresAt 100
            // at now 150 is Expired, while 200 at now 150 stays Live.
            newest.expiresAt in 1..now -> InviteBundleStatus.Expired
            else -> InviteBundleStatus.Live(newest)
        }
    }
}
