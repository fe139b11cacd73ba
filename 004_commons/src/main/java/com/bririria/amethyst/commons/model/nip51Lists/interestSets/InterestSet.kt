/*
 * Turns the account's interest set events into screen values and publishes edits to them.
 * InterestSet.of reads the public hashtags directly and the private ones through the signer.
 * InterestSetBuilder re-reads the cached event for an InterestSet's address when the edit runs,
 * derives the next version and sends it to the account's outbox, all inside launchSigner.
 */
package com.bririria.amethyst.commons.model.nip51Lists.interestSets

import com.bririria.amethyst.commons.model.Account
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.signers.NostrSigner
import com.bririria.quartz.nip51Lists.addListItem
import com.bririria.quartz.nip51Lists.interestSet.InterestSetEvent
import com.bririria.quartz.nip51Lists.signListChange
import com.bririria.quartz.nip51Lists.removeItem
import com.bririria.quartz.utils.TimeUtils

/** An interest set (kind 30015) of the account as a screen shows it: its hashtags, public and private. */
data class InterestSet(
    val address: Address,
    val title: String,
    val publicHashtags: List<String>,
    val privateHashtags: List<String>,
) {
    /**
     * Public hashtags first, then private ones; a tag present in both halves appears twice.
     */
    val hashtags: List<String> get() = publicHashtags + privateHashtags

    companion object {
        /**
         * Private hashtags need the signer to read; when it yields null, they show as none.
         */
        suspend fun of(
            event: InterestSetEvent,
            signer: NostrSigner,
        ) = InterestSet(event.address(), event.titleOrName(), event.publicHashtags(), event.privateHashtags(signer).orEmpty())
    }
}

/**
 * Changes the account's interest sets: each change is signed and sent to its relays in the
 * background, failures reported by [launchSigner].
 */
class InterestSetBuilder(
    private val account: Account,
    private val launchSigner: (suspend () -> Unit) -> Unit,
) {
    /**
     * Gets or creates the note, so a missing event gives null instead of failing, and the edit is
     * then dropped.
     */
    private fun current(set: InterestSet) = account.cache.getOrCreateAddressableNote(set.address).event as? InterestSetEvent

    /** Adds [hashtag] to the public hashtags of [set]. */
    fun addInterest(
        set: InterestSet,
        hashtag: String,
    ) = launchSigner {
        // The cached event is read inside the launched block, so the edit applies to the newest
        // version cached when it runs, not when it was requested.
        val current = current(set) ?: return@launchSigner
        account.sendMyPublicAndPrivateOutbox(addListItem<InterestSetEvent>(current, InterestSetEvent.KIND, InterestSetEvent.hashtagTag(hashtag), false, account.signer, TimeUtils.now()))
    }

    /** Takes [hashtag] off [set], public or private. */
    fun removeTag(
        set: InterestSet,
        hashtag: String,
    ) = launchSigner {
        val current = current(set) ?: return@launchSigner
        // tag[0] is the tag name and tag[1] the hashtag; removeItem matches on both.
        val tag = InterestSetEvent.hashtagTag(hashtag)
        val next =
            signListChange<InterestSetEvent>(current, current.kind, account.signer, TimeUtils.now()) { public, private ->
                public.removeItem(tag[0], tag[1])
                // Both halves change in one signed event, so the tag is gone from the set
                // whichever half held it.
                private.removeItem(tag[0], tag[1])
            }
        account.sendMyPublicAndPrivateOutbox(next)
    }
}
