package com.bririria.amethyst.commons.model

import com.bririria.amethyst.commons.actions.ConcordActions
import com.bririria.quartz.concord.cord02Community.ConcordCommunityListEntry
import com.bririria.quartz.concord.cord05Invites.ConcordInviteListEntry
import com.bririria.quartz.concord.cord05Invites.InviteBundleStatus
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.hexToByteArray
import com.bririria.quartz.nip01Core.relay.client.accessories.publishAndConfirm
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.utils.Log
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Re-mints the invite bundle behind [link] so that it carries the community's current root,
 * root epoch, control key, relays and name, and publishes it to [relays].
 *
 * Returns the publish confirmation. Returns false when the link's bundle is not live or when the
 * refresh fails; failures are logged.
 */
suspend fun refreshConcordInviteLink(
    link: ConcordInviteListEntry,
    wrapsByAuthor: Map<String, List<Event>>,
    author: String,
    communityEntry: ConcordCommunityListEntry,
    actions: AccountConcordActions,
    now: Long,
    relays: Set<NormalizedRelayUrl>,
): Boolean =
    runCatching {
        // The same token bytes identify the bundle when classifying and when re-minting, so the
        // refreshed bundle replaces the one the link points to.
        val token = link.token.hexToByteArray()
        // Only a live bundle can be re-minted.
        val inner =
            when (val status = ConcordActions.classifyInvite(wrapsByAuthor[author].orEmpty(), author, token)) {
                is InviteBundleStatus.Live -> status.invite
                else -> return@runCatching false
            }
        // Only the community-derived fields are replaced. Every other field of the live invite
        // carries over unchanged through copy.
        val newBundle =
            inner.copy(
                root = communityEntry.root,
                rootEpoch = communityEntry.rootEpoch,
                controlPk = communityEntry.controlPk,
                relays = communityEntry.relays,
                name =
                    actions.currentConcordName(
                        actions.account.concordSessions.sessionFor(communityEntry.id),
                        communityEntry,
                    ),
            )
        // Any exception in this block becomes a logged false. If the coroutine was cancelled,
        // ensureActive rethrows instead, so cancellation is not reported as a failed refresh.
        actions.account.client.publishAndConfirm(
            ConcordActions.remintBundleAt(link.signerSk.hexToByteArray(), token, newBundle, now),
            relays,
        )
    }.also { if (it.isFailure) currentCoroutineContext().ensureActive() }
        .onFailure { Log.w("Concord", "invite refresh failed for ${communityEntry.id}", it) }
        .getOrDefault(false)
