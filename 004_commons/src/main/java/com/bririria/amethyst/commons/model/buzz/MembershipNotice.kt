/*
 * Holds the plain Buzz types that screens share: a membership notice, the channel classification,
 * and invites, which are group-metadata notes under another name. The comparator orders those
 * invites by their note's creation time.
 */
package com.bririria.amethyst.commons.model.buzz

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.model.Note
import com.bririria.quartz.buzz.notifications.MemberAddedNotificationEvent
import com.bririria.quartz.buzz.notifications.MemberRemovedNotificationEvent
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** The kinds of Buzz membership notices. */
val membershipNotificationKinds = listOf(MemberAddedNotificationEvent.KIND, MemberRemovedNotificationEvent.KIND)

/** The user was added to (or [removed] from) the group [channel] on [relay] by [actor]. */
@Immutable
data class MembershipNotice(
    val id: String,
    val channel: String,
    val relay: NormalizedRelayUrl,
    val actor: String?,
    val createdAt: Long,
    val removed: Boolean,
)

/** What a Buzz channel is: a DM, a named group, or not known before its metadata. */
enum class ChannelClassification {
    DM,
    NAMED,
    UNKNOWN,
}

/** An invite to a Buzz channel: the note of the channel's group metadata. */
typealias BuzzChannelInvite = Note

/** Newest invites first. */
class ChannelInvitesStateFlowComparator : Comparator<BuzzChannelInvite> {
    /**
     * Comparing b to a gives descending order. A missing time counts as 0, so an invite with no
     * time sorts last: times 200, null and 100 come out as 200, 100, null.
     */
    override fun compare(
        a: BuzzChannelInvite,
        b: BuzzChannelInvite,
    ): Int = (b.createdAt() ?: 0).compareTo(a.createdAt() ?: 0)
}
