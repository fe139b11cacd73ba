/*
 * Fetches a relay's NIP-11 JSON over HTTP, keeps only the fields the app shows, and exposes the
 * result to Compose. load first checks the in-memory document map. It then checks a per-relay
 * failure time that blocks new fetches for five minutes, and only after that runs a blocking
 * OkHttp call on the IO dispatcher. A success fills the map and clears the failure mark.
 * loadRelayInfo seeds its State from the map and updates it once load returns a document.
 */
package com.bririria.amethyst.commons.model.nip11RelayInfo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import com.bririria.quartz.nip01Core.core.JsonMapper
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/** A relay's NIP-11 information document; fields the relay leaves out are null. */
@Immutable
data class Nip11RelayInformation(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val software: String? = null,
    val version: String? = null,
    val supported_nips: List<String>? = null,
    val limitation: Limitation? = null,
) {
    /**
     * Only these three flags are kept; each is null when absent or not a boolean.
     */
    @Immutable
    data class Limitation(
        val auth_required: Boolean? = null,
        val payment_required: Boolean? = null,
        val restricted_writes: Boolean? = null,
    )

    companion object {
        fun fromJson(json: String): Nip11RelayInformation {
            // Throws when the body is not a JSON object; load catches that and records it as a
            // failure.
            val obj = JsonMapper.jsonInstance.parseToJsonElement(json).jsonObject
            // A field that is an object, an array or JSON null becomes null; a number becomes its
            // text.
            fun JsonObject.text(name: String) = (get(name) as? JsonPrimitive)?.contentOrNull
            fun JsonObject.flag(name: String) = (get(name) as? JsonPrimitive)?.booleanOrNull
            val limitation = obj["limitation"] as? JsonObject
            // supported_nips entries that are primitives keep their text, so [1, 11] becomes
            // listOf("1", "11"); nested arrays or objects are dropped.
            return Nip11RelayInformation(
                id = obj.text("id"),
                name = obj.text("name"),
                description = obj.text("description"),
                icon = obj.text("icon"),
                software = obj.text("software"),
                version = obj.text("version"),
                supported_nips = (obj["supported_nips"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
                limitation =
                    limitation?.let {
                        Limitation(it.flag("auth_required"), it.flag("payment_required"), it.flag("restricted_writes"))
                    },
            )
        }
    }
}

/**
 * Fetches and keeps the NIP-11 document of each relay: an HTTP GET on the relay's address with
 * `Accept: application/nostr+json`. A failed fetch is tried again after [RETRY_AFTER_MS].
 */
object Nip11Retriever {
    /**
     * Five minutes: a relay that failed at time t gets no new request before t + 300000 ms, and
     * calls before then return null at once.
     */
    private const val RETRY_AFTER_MS = 5 * 60_000L

    private val http by lazy { OkHttpClient() }
    /**
     * Both maps are shared by every caller across threads. Documents are never removed, so one
     * fetched document is served for as long as this object lives.
     */
    private val documents = ConcurrentHashMap<NormalizedRelayUrl, Nip11RelayInformation>()
    private val failedAt = ConcurrentHashMap<NormalizedRelayUrl, Long>()

    /** The document already fetched for [relay], or null. */
    fun cached(relay: NormalizedRelayUrl): Nip11RelayInformation? = documents[relay]

    /** The document of [relay], fetched once; null when the relay does not serve one. */
    suspend fun load(relay: NormalizedRelayUrl): Nip11RelayInformation? {
        documents[relay]?.let { return it }
        failedAt[relay]?.let { if (TimeUtils.nowMillis() - it < RETRY_AFTER_MS) return null }
        return withContext(Dispatchers.IO) {
            try {
                val request =
                    Request.Builder()
                        .url(relay.url.replaceFirst("ws", "http"))
                        .header("Accept", "application/nostr+json")
                        .build()
                // use closes the response. A non-2xx status throws here and ends in the catch,
                // just like a network error.
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) error("HTTP ${response.code}")
                    Nip11RelayInformation.fromJson(response.body.string())
                }.also {
                    documents[relay] = it
                    failedAt.remove(relay)
                }
            } catch (e: Exception) {
                Log.d("Nip11Retriever", "No NIP-11 document from ${relay.url}: ${e.message}")
                // Records the failure time that the cooldown check at the top reads.
                failedAt[relay] = TimeUtils.nowMillis()
                null
            }
        }
    }
}

/** The NIP-11 document of [relay]: empty until it has been fetched. */
@Composable
fun loadRelayInfo(relay: NormalizedRelayUrl): State<Nip11RelayInformation> =
    produceState(Nip11Retriever.cached(relay) ?: Nip11RelayInformation(), relay) {
        // produceState restarts this block when relay changes. A null result keeps the seeded
        // value, so a relay that fails shows an empty document.
        Nip11Retriever.load(relay)?.let { value = it }
    }
