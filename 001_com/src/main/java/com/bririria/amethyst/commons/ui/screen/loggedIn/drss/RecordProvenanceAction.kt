/*
 * Records where an article came from, then optionally follows its feed into a list. run looks up
 * the feed user for hex through LocalCache. It passes the trimmed source and note texts with the
 * article address to drss.recordProvenance, then calls followInto only when chosen is non-null.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.drss.DrssState
import com.bririria.quartz.nip01Core.core.Address

class RecordProvenanceAction(
    private val hex: String,
    private val drss: DrssState,
    private val article: Address,
    private val account: Account,
    private val chosen: Address?,
    private val sourceDelegate: MutableState<String>,
    private val noteDelegate: MutableState<String>,
) {
    suspend fun run() {
        val feed = LocalCache.getOrCreateUser(hex)
        // Record provenance, then follow the feed into the chosen list if one was picked.
        drss.recordProvenance(
            feed,
            sourceDelegate.value.trim(),
            noteDelegate.value.trim(),
            article,
            account,
        )
        // A null chosen skips the follow step. Recording always happens first, so provenance is
        // kept even when no list was picked.
        chosen?.let { drss.followInto(it, feed, account) }
    }
}
