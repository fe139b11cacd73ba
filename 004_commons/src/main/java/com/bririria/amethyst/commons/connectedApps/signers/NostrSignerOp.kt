/*
 * Names the operations an app may ask a signer for, the answers a prompt can give, and the outcome
 * of a first connection. Each op's key is the string the permission ledger stores, so keys must
 * stay stable: signing kind 1 is "sign:1", and decrypting from a peer is "decrypt:" followed by
 * the peer.
 */
package com.bririria.amethyst.commons.connectedApps.signers

/** A signer operation an app asks for; [key] names it in the signer ledger. */
sealed interface NostrSignerOp {
    val key: String

    /** Sign an event of [kind]. */
    data class SignKind(
        val kind: Int,
    ) : NostrSignerOp {
        override val key get() = "sign:$kind"
    }

    data object Encrypt : NostrSignerOp {
        override val key get() = "encrypt"
    }

    data object Decrypt : NostrSignerOp {
        override val key get() = "decrypt"
    }

    /** Decrypt what [peer] sent. */
    data class DecryptFrom(
        val peer: String,
    ) : NostrSignerOp {
        override val key get() = "decrypt:$peer"
    }
}

/** The answer to a signer prompt. The "always" answers are kept by [NostrSignerPermissionLedger]. */
sealed interface SignerOpGrant {
    /**
     * Once and always answers allow alike; they differ only in whether the ledger keeps them.
     */
    val allows: Boolean

    data object AllowOnce : SignerOpGrant {
        override val allows get() = true
    }

    data object AllowAlways : SignerOpGrant {
        override val allows get() = true
    }

    data object DenyOnce : SignerOpGrant {
        override val allows get() = false
    }

    data object DenyAlways : SignerOpGrant {
        override val allows get() = false
    }
}

/** The answer to an app's first connection. */
sealed interface AppConnectResult {
    data object Approved : AppConnectResult

    data object Cancelled : AppConnectResult
}
