package com.bririria.amethyst.commons.napplet.gateways

import com.bririria.amethyst.commons.model.Account
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Answers a napplet's `identity.*` reads about the account (or, with an argument, another user
 * the cache knows): `profile` the kind-0 event's JSON, `relays` the outbox relays, `follows` the
 * followed pubkeys, as JSON text; an empty string where nothing is known.
 */
class AccountIdentityReader(
    private val account: Account,
) {
    fun read(
        method: String,
        argument: String,
    ): String {
        val pubKey = argument.ifBlank { account.pubKey }
        return when (method) {
            "profile", "getProfile" -> account.cache.getUserIfExists(pubKey)?.latestMetadata?.toJson().orEmpty()
            "relays", "getRelays" -> JsonArray(account.cache.getUserIfExists(pubKey)?.outboxRelays().orEmpty().map { JsonPrimitive(it.url) }).toString()
            "follows", "getFollows" ->
                JsonArray(
                    (account.kind3FollowList.followListEvent.takeIf { pubKey == account.pubKey } ?: account.cache.getUserIfExists(pubKey)?.latestContactList)?.tags?.filter { it.size >= 2 && it[0] == "p" }?.map { JsonPrimitive(it[1]) }.orEmpty(),
                ).toString()
            else -> throw IllegalArgumentException("unknown identity read $method")
        }
    }
}
