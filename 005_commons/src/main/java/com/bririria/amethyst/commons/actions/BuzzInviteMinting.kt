/*
 * Mints Buzz invite links over HTTP. mintBuzzInviteUrl derives the relay's web endpoint and signs
 * an authorization event for it through the caller's authorize. It sends the POST on the client
 * the caller builds for that relay and reads the link out of the JSON reply.
 */
package com.bririria.amethyst.commons.actions

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Minting is offered by the Buzz workspace menu, which shows only for Buzz relays. */
const val buzzInviteMintingSupported: Boolean = true

/**
 * Asks the Buzz relay [relayUrl] for a new invite link: `POST http(s)://<relay host>/invites` (the
 * relay's address with its web scheme) with a NIP-98 `Authorization: Nostr <base64>` header made by
 * [authorize]; the JSON answer's `url` is the link. A refusal or an answer without a link throws.
 */
suspend fun mintBuzzInviteUrl(
    httpClientBuilder: (NormalizedRelayUrl) -> OkHttpClient,
    relayUrl: NormalizedRelayUrl,
    authorize: suspend (url: String, method: String, body: ByteArray?) -> Event,
): String {
    val endpoint = relayUrl.url.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://").removeSuffix("/") + "/invites"
    // The POST carries an empty body, and this same empty array goes to authorize, so the signed
    // event covers exactly what is sent.
    val body = ByteArray(0)
    val auth = authorize(endpoint, "POST", body)
    val request =
        Request
            .Builder()
            .url(endpoint)
            .header("Authorization", "Nostr " + Base64.getEncoder().encodeToString(auth.toJson().toByteArray()))
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
    // The blocking execute runs on the IO dispatcher; use closes the response even when check or
    // error throws.
    return withContext(Dispatchers.IO) {
        httpClientBuilder(relayUrl).newCall(request).execute().use { response ->
            val text = response.body.string()
            check(response.isSuccessful) { "The relay refused the invite (${response.code}): ${text.take(200)}" }
            val answer = Json.parseToJsonElement(text) as? JsonObject
            (answer?.get("url") as? JsonPrimitive)?.content ?: error("The relay sent no invite link")
        }
    }
}
