/*
 * Ranks the relays where trusted people now list a group, under the same id, as candidates for
 * where the group went. It gathers the matching entries of other people's lists by relay. Each
 * relay then becomes an Offer: its backers are split into admins and other followed users, and a
 * flag says whether the old relay is gone from all their lists.
 */
package com.bririria.amethyst.commons.model.nip29RelayGroups

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip29RelayGroups.GroupId
import com.bririria.quartz.nip51Lists.simpleGroupList.SimpleGroupListEvent

/**
 * Finds where a group has gone: the relays other than its own on which its admins or followed
 * members list the same group id in their groups lists (kind 10009).
 */
object RelayGroupMigrationDetector {
    /**
     * A relay that [admins] and [friends] list the group on. It [looksLikeMove] when every backer
     * dropped the group's old relay from their list.
     */
    data class Offer(
        val relay: NormalizedRelayUrl,
        val admins: List<String>,
        val friends: List<String>,
        val looksLikeMove: Boolean,
    )

    /** The offers for [groupId], those backed by admins first, then by the most backers. */
    fun detect(
        groupId: GroupId,
        lists: List<SimpleGroupListEvent>,
        trustedAdmins: Set<String>,
        friends: Set<String>,
        myPubkey: String,
    ): List<Offer> {
        /**
         * Keeps insertion order, so relays tied on both counts stay in the order first seen in
         * [lists], because the sort is stable.
         */
        val backers = LinkedHashMap<NormalizedRelayUrl, MutableList<SimpleGroupListEvent>>()
        /**
         * The account's own list never counts, and only lists by admins or followed users do. An
         * entry counts when it has the group's id on a different relay.
         */
        lists
            .filter { it.pubKey != myPubkey && (it.pubKey in trustedAdmins || it.pubKey in friends) }
            .forEach { list ->
                list.groups()
                    .filter { it.id == groupId.id && it.relayUrl != groupId.relayUrl }
                    .forEach { backers.getOrPut(it.relayUrl) { ArrayList() }.add(list) }
            }
        /**
         * Example: relay R backed by one admin and two friends sorts before relay S backed by five
         * friends, because the admin count is compared first.
         */
        return backers
            .map { (relay, byList) ->
                val authors = byList.map { it.pubKey }.distinct()
                // A pubkey in both sets counts only as an admin. looksLikeMove is false as soon as
                // one backing list still holds the exact old id and relay.
                Offer(
                    relay = relay,
                    admins = authors.filter { it in trustedAdmins },
                    friends = authors.filter { it !in trustedAdmins },
                    looksLikeMove = byList.all { list -> list.groups().none { it == groupId } },
                )
            }.sortedWith(compareByDescending<Offer> { it.admins.size }.thenByDescending { it.friends.size })
    }
}
