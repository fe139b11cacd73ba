/*
 * Turns each SubPurpose into Compose Multiplatform string resources for relay screens: labelOf
 * returns the short label that every purpose must have, explainerOf returns an optional one-line
 * explanation, and isWorthNamingInNotification keeps only purposes whose group is ACCOUNT or
 * MESSAGES. All three are stateless lookups on one object with no fields, so they can be called in
 * any order and from any thread. They return StringResource handles, not text, and the caller
 * turns them into a localized string, for example with stringResource in a composable or getString
 * in a coroutine. The label and explainer tables are separate, so adding a purpose means editing
 * each one. The notification check compares purpose.group with the two groups, so a purpose in any
 * other group gets false.
 */
package com.bririria.amethyst.commons.relays.ui

import com.bririria.amethyst.commons.relayClient.subscriptions.SubPurpose
import com.bririria.amethyst.commons.relayClient.subscriptions.SubPurposeGroup
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cordn_groups_title
import com.bririria.amethyst.commons.resources.kind_follow_list
import com.bririria.amethyst.commons.resources.kind_profile
import com.bririria.amethyst.commons.resources.marmot_group
import com.bririria.amethyst.commons.resources.nests
import com.bririria.amethyst.commons.resources.nip46_signer_title
import com.bririria.amethyst.commons.resources.public_chat
import com.bririria.amethyst.commons.resources.relay_explain_account_data
import com.bririria.amethyst.commons.resources.relay_explain_community_chats
import com.bririria.amethyst.commons.resources.relay_explain_direct_messages
import com.bririria.amethyst.commons.resources.relay_explain_encrypted_groups
import com.bririria.amethyst.commons.resources.relay_explain_engagement
import com.bririria.amethyst.commons.resources.relay_explain_ephemeral_chats
import com.bririria.amethyst.commons.resources.relay_explain_follows
import com.bririria.amethyst.commons.resources.relay_explain_geohash_chats
import com.bririria.amethyst.commons.resources.relay_explain_home
import com.bririria.amethyst.commons.resources.relay_explain_live_chat
import com.bririria.amethyst.commons.resources.relay_explain_live_rooms
import com.bririria.amethyst.commons.resources.relay_explain_mint_directory
import com.bririria.amethyst.commons.resources.relay_explain_moderation
import com.bririria.amethyst.commons.resources.relay_explain_notifications
import com.bririria.amethyst.commons.resources.relay_explain_nutzap_inbox
import com.bririria.amethyst.commons.resources.relay_explain_nwc
import com.bririria.amethyst.commons.resources.relay_explain_profiles
import com.bririria.amethyst.commons.resources.relay_explain_public_chats
import com.bririria.amethyst.commons.resources.relay_explain_referenced
import com.bririria.amethyst.commons.resources.relay_explain_relay_groups
import com.bririria.amethyst.commons.resources.relay_explain_relay_lists
import com.bririria.amethyst.commons.resources.relay_explain_wallet
import com.bririria.amethyst.commons.resources.relay_purpose_add_ons
import com.bririria.amethyst.commons.resources.relay_purpose_community_chats
import com.bririria.amethyst.commons.resources.relay_purpose_community_feeds
import com.bririria.amethyst.commons.resources.relay_purpose_dm_inbox
import com.bririria.amethyst.commons.resources.relay_purpose_ephemeral_chats
import com.bririria.amethyst.commons.resources.relay_purpose_engagement
import com.bririria.amethyst.commons.resources.relay_purpose_geohash_chats
import com.bririria.amethyst.commons.resources.relay_purpose_home_feed
import com.bririria.amethyst.commons.resources.relay_purpose_live_chat
import com.bririria.amethyst.commons.resources.relay_purpose_media
import com.bririria.amethyst.commons.resources.relay_purpose_mint_directory
import com.bririria.amethyst.commons.resources.relay_purpose_nutzap_inbox
import com.bririria.amethyst.commons.resources.relay_purpose_nwc
import com.bririria.amethyst.commons.resources.relay_purpose_observing_profiles
import com.bririria.amethyst.commons.resources.relay_purpose_other
import com.bririria.amethyst.commons.resources.relay_purpose_referenced
import com.bririria.amethyst.commons.resources.relay_purpose_relay_info
import com.bririria.amethyst.commons.resources.relay_purpose_relay_groups
import com.bririria.amethyst.commons.resources.relay_purpose_relay_list_finder
import com.bririria.amethyst.commons.resources.relay_purpose_reports_from_follows
import com.bririria.amethyst.commons.resources.relay_purpose_search
import com.bririria.amethyst.commons.resources.relay_purpose_tags
import com.bririria.amethyst.commons.resources.relay_purpose_thread
import com.bririria.amethyst.commons.resources.relay_purpose_topics
import com.bririria.amethyst.commons.resources.relay_purpose_your_account
import com.bririria.amethyst.commons.resources.relay_purpose_your_wallet
import com.bririria.amethyst.commons.resources.route_chess
import com.bririria.amethyst.commons.resources.route_discover
import com.bririria.amethyst.commons.resources.route_notifications
import org.jetbrains.compose.resources.StringResource

/**
 * Maps every [SubPurpose] to its short label and, for some purposes, a one-line explanation.
 */
object SubPurposeLabels {
    /**
     * Builds the label with a when expression that has no else branch, so the compiler requires a
     * case for every SubPurpose value. A new purpose will not compile here until it gets a label,
     * and the result is never null. The lettered group headings below are comments only; they play
     * no part in purpose.group, which is what isWorthNamingInNotification reads.
     */
    fun labelOf(purpose: SubPurpose): StringResource =
        when (purpose) {
            // ── GROUP A: your account ──
            SubPurpose.ACCOUNT_DATA -> Res.string.relay_purpose_your_account
            SubPurpose.PROFILE_METADATA -> Res.string.relay_purpose_observing_profiles
            SubPurpose.RELAY_LISTS -> Res.string.relay_purpose_relay_list_finder
            // This case and several later ones (notifications, public chats, encrypted and
            // coordinator groups, live rooms, discover, user profile, games, signer) reuse a
            // string key from outside the relay_purpose_ family. Rewording that string's text
            // changes this label and every other place that reads the same key.
            SubPurpose.FOLLOW_LISTS -> Res.string.kind_follow_list
            SubPurpose.MODERATION -> Res.string.relay_purpose_reports_from_follows

            // ── GROUP B: wallet & signer ──
            SubPurpose.WALLET -> Res.string.relay_purpose_your_wallet
            SubPurpose.NUTZAP_INBOX -> Res.string.relay_purpose_nutzap_inbox
            SubPurpose.MINT_DIRECTORY -> Res.string.relay_purpose_mint_directory
            SubPurpose.NWC -> Res.string.relay_purpose_nwc
            // SIGNER has a label but no case in explainerOf, so its explainer is null.
            SubPurpose.SIGNER -> Res.string.nip46_signer_title

            // ── GROUP C: messages & live ──
            SubPurpose.NOTIFICATIONS -> Res.string.route_notifications
            SubPurpose.DIRECT_MESSAGES -> Res.string.relay_purpose_dm_inbox
            SubPurpose.PUBLIC_CHATS -> Res.string.public_chat
            SubPurpose.RELAY_GROUPS -> Res.string.relay_purpose_relay_groups
            SubPurpose.EPHEMERAL_CHATS -> Res.string.relay_purpose_ephemeral_chats
            SubPurpose.GEOHASH_CHATS -> Res.string.relay_purpose_geohash_chats
            SubPurpose.LIVE_CHAT -> Res.string.relay_purpose_live_chat
            SubPurpose.COMMUNITY_CHATS -> Res.string.relay_purpose_community_chats
            SubPurpose.ENCRYPTED_GROUPS -> Res.string.marmot_group
            // COORDINATOR_GROUPS is the only purpose under this heading without an explainer
            // entry, so explainerOf returns null for it.
            SubPurpose.COORDINATOR_GROUPS -> Res.string.cordn_groups_title
            SubPurpose.LIVE_ROOMS -> Res.string.nests

            // ── GROUP D: discovery / content / feeds ──
            SubPurpose.HOME_FEED -> Res.string.relay_purpose_home_feed
            // Of the purposes from here through SEARCH, only HOME_FEED has an explainer.
            // DISCOVER_FEED, MEDIA_FEED, TAG_FEED, COMMUNITY_FEED, TOPIC_FEED, THREAD,
            // USER_PROFILE and SEARCH all reach null in explainerOf.
            SubPurpose.DISCOVER_FEED -> Res.string.route_discover
            SubPurpose.MEDIA_FEED -> Res.string.relay_purpose_media
            SubPurpose.TAG_FEED -> Res.string.relay_purpose_tags
            SubPurpose.COMMUNITY_FEED -> Res.string.relay_purpose_community_feeds
            SubPurpose.TOPIC_FEED -> Res.string.relay_purpose_topics
            SubPurpose.THREAD -> Res.string.relay_purpose_thread
            SubPurpose.USER_PROFILE -> Res.string.kind_profile
            SubPurpose.SEARCH -> Res.string.relay_purpose_search
            SubPurpose.ENGAGEMENT -> Res.string.relay_purpose_engagement
            SubPurpose.REFERENCED_EVENTS -> Res.string.relay_purpose_referenced

            // ── GROUP E: feature routes ──
            SubPurpose.ADD_ONS -> Res.string.relay_purpose_add_ons
            SubPurpose.GAMES -> Res.string.route_chess
            SubPurpose.RELAY_INFO -> Res.string.relay_purpose_relay_info
            // ADD_ONS, GAMES, RELAY_INFO and OTHER have labels only; explainerOf returns null for
            // each of them.
            SubPurpose.OTHER -> Res.string.relay_purpose_other
        }

    /** A one-line plain-language explanation of the purpose, or null for purposes that have none. */
    fun explainerOf(purpose: SubPurpose): StringResource? =
        when (purpose) {
            // GROUP A
            SubPurpose.ACCOUNT_DATA -> Res.string.relay_explain_account_data
            // Each entry pairs a purpose with a relay_explain_ key, and the lookup runs fresh on
            // every call with no caching. For example, explainerOf(SubPurpose.FOLLOW_LISTS)
            // returns relay_explain_follows. explainerOf(SubPurpose.SIGNER) matches no case and
            // falls to else, returning null, so callers must handle showing no explanation.
            SubPurpose.PROFILE_METADATA -> Res.string.relay_explain_profiles
            SubPurpose.RELAY_LISTS -> Res.string.relay_explain_relay_lists
            SubPurpose.FOLLOW_LISTS -> Res.string.relay_explain_follows
            SubPurpose.MODERATION -> Res.string.relay_explain_moderation
            // GROUP B
            SubPurpose.WALLET -> Res.string.relay_explain_wallet
            SubPurpose.NUTZAP_INBOX -> Res.string.relay_explain_nutzap_inbox
            SubPurpose.MINT_DIRECTORY -> Res.string.relay_explain_mint_directory
            SubPurpose.NWC -> Res.string.relay_explain_nwc
            // GROUP C
            SubPurpose.NOTIFICATIONS -> Res.string.relay_explain_notifications
            SubPurpose.DIRECT_MESSAGES -> Res.string.relay_explain_direct_messages
            SubPurpose.PUBLIC_CHATS -> Res.string.relay_explain_public_chats
            SubPurpose.RELAY_GROUPS -> Res.string.relay_explain_relay_groups
            SubPurpose.EPHEMERAL_CHATS -> Res.string.relay_explain_ephemeral_chats
            SubPurpose.GEOHASH_CHATS -> Res.string.relay_explain_geohash_chats
            SubPurpose.LIVE_CHAT -> Res.string.relay_explain_live_chat
            SubPurpose.COMMUNITY_CHATS -> Res.string.relay_explain_community_chats
            SubPurpose.ENCRYPTED_GROUPS -> Res.string.relay_explain_encrypted_groups
            SubPurpose.LIVE_ROOMS -> Res.string.relay_explain_live_rooms
            // GROUP D
            SubPurpose.HOME_FEED -> Res.string.relay_explain_home
            SubPurpose.ENGAGEMENT -> Res.string.relay_explain_engagement
            // Unlike labelOf, this when ends in else -> null. A newly added SubPurpose therefore
            // compiles without an explainer and silently gets none; to give it one, add a case
            // above the else.
            SubPurpose.REFERENCED_EVENTS -> Res.string.relay_explain_referenced
            else -> null
        }

    /**
     * Whether the purpose is worth naming in a notification: true only for purposes in the
     * [SubPurposeGroup.ACCOUNT] or [SubPurposeGroup.MESSAGES] groups.
     */
    fun isWorthNamingInNotification(purpose: SubPurpose): Boolean = purpose.group == SubPurposeGroup.ACCOUNT || purpose.group == SubPurposeGroup.MESSAGES
}
