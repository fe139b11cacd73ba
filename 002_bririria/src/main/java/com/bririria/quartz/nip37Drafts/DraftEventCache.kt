/*
 * Caches decrypted drafts by wrap id, so each wrap's content goes through the signer for
 * decryption at most once per successful call on this instance.
 */
package com.bririria.quartz.nip37Drafts

import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.signers.NostrSigner
import java.util.concurrent.ConcurrentHashMap

/** The drafts inside the wraps [signer] wrote, each decrypted once per wrap id. */
class DraftEventCache(
    val signer: NostrSigner,
) {
    private val drafts = ConcurrentHashMap<HexKey, EventTemplate<*>>()

    /** The draft inside [wrap]; null for a deleted draft; throws when it can't be read. */
    suspend fun cachedDraft(wrap: DraftWrapEvent): EventTemplate<*>? {
        // This check runs before the cache lookup, so a blank wrap is never decrypted or stored.
        if (wrap.isDeleted()) return null
        drafts[wrap.id]?.let { return it }
        // The draft is stored only after a successful decrypt; if decryption throws, nothing is
        // cached.
        return wrap.decryptDraft(signer).also { drafts[wrap.id] = it }
    }
}
