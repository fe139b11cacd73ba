@file:JvmName("NappletRequestSignerOpKt")

package com.bririria.amethyst.commons.napplet.protocol

import com.bririria.amethyst.commons.connectedApps.signers.NostrSignerOp

/**
 * Coarse signer operation this request needs.
 *
 * Only the event-publishing / encrypt / decrypt families involve the
 * signer. A null return means the request has no signer scope.
 */
fun NappletRequest.toSignerOp(): NostrSignerOp? =
    when (this) {
        is NappletRequest.Publish -> NostrSignerOp.SignKind(kind)
        is NappletRequest.OutboxPublish -> NostrSignerOp.SignKind(template.kind)
        is NappletRequest.SignEvent -> NostrSignerOp.SignKind(kind)

        // Encrypted publish is gated as a signature of its kind.
        is NappletRequest.PublishEncrypted -> NostrSignerOp.SignKind(kind)

        is NappletRequest.Nip44Encrypt -> NostrSignerOp.Encrypt

        is NappletRequest.Nip44Decrypt -> NostrSignerOp.Decrypt

        else -> null
    }

/**
 * Counterparty-key narrowed signer op, when the request carries one.
 *
 * Only [NappletRequest.Nip44Decrypt] currently surfaces a peer public
 * key. Returns null for every other op — the coarse [toSignerOp] check
 * is sufficient.
 */
fun NappletRequest.toNarrowSignerOp(): NostrSignerOp? =
    when (this) {
        is NappletRequest.Nip44Decrypt -> NostrSignerOp.DecryptFrom(peer)

        else -> null
    }

/**
 * The **counterparty pubkey** a party-bearing [NappletRequest] reveals
 * to the host, or null when the request reveals no party.
 *
 * Today only [NappletRequest.Nip44Decrypt] surfaces one (its peer).
 * Every other variant returns null.
 */
fun NappletRequest.counterpartyPubKey(): String? =
    when (this) {
        is NappletRequest.Nip44Decrypt -> peer
        else -> null
    }
