/*
 * Names what each relay subscription is for, grouped the way the relay screens show them. Each
 * purpose carries its group and a short code that TaggedClient puts at the front of subscription
 * ids. The codes are all distinct and made only of letters, so the first part of an id names
 * exactly one purpose and the hyphen after it cannot be confused with the code.
 */
package com.bririria.amethyst.commons.relayClient.subscriptions

/** The groups [SubPurpose]s fall in, as the relay screens list them. */
enum class SubPurposeGroup {
    ACCOUNT,
    WALLET,
    MESSAGES,
    CONTENT,
    FEATURES,
}

/**
 * What a relay subscription is for. [code] is the short form carried in the subscription ids of a
 * client tagged with [taggedAs], so a relay's log tells what each REQ serves.
 */
enum class SubPurpose(
    val group: SubPurposeGroup,
    val code: String,
) {
    /**
     * Codes stay short because every id carries them ahead of the label and the random part. For
     * HOME_FEED with label Global, the id starts with home-Global-.
     */
    ACCOUNT_DATA(SubPurposeGroup.ACCOUNT, "acct"),
    PROFILE_METADATA(SubPurposeGroup.ACCOUNT, "prof"),
    RELAY_LISTS(SubPurposeGroup.ACCOUNT, "rlst"),
    FOLLOW_LISTS(SubPurposeGroup.ACCOUNT, "flw"),
    MODERATION(SubPurposeGroup.ACCOUNT, "mod"),

    WALLET(SubPurposeGroup.WALLET, "wal"),
    NUTZAP_INBOX(SubPurposeGroup.WALLET, "nutz"),
    MINT_DIRECTORY(SubPurposeGroup.WALLET, "mint"),
    NWC(SubPurposeGroup.WALLET, "nwc"),
    SIGNER(SubPurposeGroup.WALLET, "sgn"),

    NOTIFICATIONS(SubPurposeGroup.MESSAGES, "notif"),
    DIRECT_MESSAGES(SubPurposeGroup.MESSAGES, "dm"),
    PUBLIC_CHATS(SubPurposeGroup.MESSAGES, "pchat"),
    RELAY_GROUPS(SubPurposeGroup.MESSAGES, "rgrp"),
    EPHEMERAL_CHATS(SubPurposeGroup.MESSAGES, "eph"),
    GEOHASH_CHATS(SubPurposeGroup.MESSAGES, "geo"),
    LIVE_CHAT(SubPurposeGroup.MESSAGES, "live"),
    COMMUNITY_CHATS(SubPurposeGroup.MESSAGES, "comm"),
    ENCRYPTED_GROUPS(SubPurposeGroup.MESSAGES, "mls"),
    COORDINATOR_GROUPS(SubPurposeGroup.MESSAGES, "cordn"),
    LIVE_ROOMS(SubPurposeGroup.MESSAGES, "room"),

    HOME_FEED(SubPurposeGroup.CONTENT, "home"),
    DISCOVER_FEED(SubPurposeGroup.CONTENT, "disc"),
    MEDIA_FEED(SubPurposeGroup.CONTENT, "media"),
    TAG_FEED(SubPurposeGroup.CONTENT, "tag"),
    COMMUNITY_FEED(SubPurposeGroup.CONTENT, "cfeed"),
    TOPIC_FEED(SubPurposeGroup.CONTENT, "topic"),
    THREAD(SubPurposeGroup.CONTENT, "thr"),
    USER_PROFILE(SubPurposeGroup.CONTENT, "user"),
    SEARCH(SubPurposeGroup.CONTENT, "srch"),
    ENGAGEMENT(SubPurposeGroup.CONTENT, "eng"),
    REFERENCED_EVENTS(SubPurposeGroup.CONTENT, "ref"),

    /**
     * OTHER belongs to the FEATURES group, so subscriptions tagged with it are listed there.
     */
    ADD_ONS(SubPurposeGroup.FEATURES, "addon"),
    GAMES(SubPurposeGroup.FEATURES, "game"),
    RELAY_INFO(SubPurposeGroup.FEATURES, "rinfo"),
    OTHER(SubPurposeGroup.FEATURES, "other"),
}
