package com.bririria.amethyst.commons.model.buzz

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.signers.SignerExceptions
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.utils.Log

/**
 * Remove an imported channel from the user's followed channels and dismiss
 * its invite. Signer refusals are logged and ignored.
 */
class BuzzRelayImportRemoveJob(
    private val groupId: GroupId,
    private val account: Account,
) {
    /**
     * Only signer refusals are swallowed here; any other exception reaches the caller.
     */
    suspend fun run() {
        try {
            val channel = LocalCache.getOrCreateRelayGroupChannel(groupId)
            // The dismissal happens before the unfollow, so a signer refusal during unfollow still
            // leaves the invite dismissed.
            account.settings.dismissChannelInvite(groupId.id)
            account.unfollow(channel)
        } catch (e: SignerExceptions) {
            Log.w(TAG, "Signer refused", e)
        }
    }

    companion object {
        private const val TAG = "BuzzRelayImport"
    }
}
