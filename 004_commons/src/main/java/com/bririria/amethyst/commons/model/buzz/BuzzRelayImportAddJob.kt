package com.bririria.amethyst.commons.model.buzz

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nip01Core.signers.SignerExceptions
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.utils.Log

/**
 * Bring an imported channel into the user's followed channels and clear any
 * dismissal of its invite. Signer refusals are logged and ignored.
 */
class BuzzRelayImportAddJob(
    private val groupId: GroupId,
    private val account: Account,
) {
    /**
     * Only signer refusals are swallowed here; any other exception reaches the caller.
     */
    suspend fun run() {
        try {
            val channel = LocalCache.getOrCreateRelayGroupChannel(groupId)
            // The undismiss happens before the follow, so a signer refusal during follow still
            // leaves the invite undismissed.
            account.settings.undismissChannelInvite(groupId.id)
            account.follow(channel)
        } catch (e: SignerExceptions) {
            Log.w(TAG, "Signer refused", e)
        }
    }

    companion object {
        private const val TAG = "BuzzRelayImport"
    }
}
