/*
 * Keeps relay log-in choices in one JSON file, which is read on first use and then served from
 * memory. Every public call goes through edit, which holds a Mutex and runs on the IO dispatcher,
 * so reads and writes never overlap. The file is written only when the data really changes. The
 * ledger reads decisions here and records each log-in through recordUse.
 */
package com.bririria.amethyst.commons.relayauth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** What the client does when a relay asks it to log in (NIP-42 AUTH). */
enum class RelayAuthDecision {
    ALLOW,
    BLOCK,
}

/** Why the client logged in to a relay: to read its subscriptions (the ids noted with it). */
enum class AuthPurposeKind {
    READ,
}

/**
 * The relay log-in choices kept on disk in [file] (JSON): the decision per relay URL, the
 * purposes each log-in was for, and when the client last logged in to each relay (unix seconds).
 */
class RelayAuthPermissionStore(
    private val file: File,
) {
    @Serializable
    private data class Saved(
        val decisions: Map<String, RelayAuthDecision> = emptyMap(),
        val rationales: Map<String, Map<AuthPurposeKind, Set<String>>> = emptyMap(),
        val lastUsed: Map<String, Long> = emptyMap(),
    )

    /**
     * Keys that the file has but Saved lacks are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Mutex()
    /**
     * The copy in memory, null only until the first edit loads it.
     */
    private var saved: Saved? = null

    private suspend fun <T> edit(change: (Saved) -> Saved? = { null }, read: (Saved) -> T): T =
        lock.withLock {
            withContext(Dispatchers.IO) {
                // A missing file means no choices yet. A file that is not valid JSON makes the
                // decode throw, and the call fails.
                val current = saved ?: (if (file.isFile) json.decodeFromString<Saved>(file.readText()) else Saved())
                val next = change(current)
                // Saved is a data class, so an equal result, such as setting a decision the relay
                // already has, writes nothing.
                if (next != null && next != current) {
                    file.parentFile?.mkdirs()
                    file.writeText(json.encodeToString(Saved.serializer(), next))
                }
                (next ?: current).also { saved = it }.let(read)
            }
        }

    /**
     * Read-only calls pass no change, so edit's default returns null and the call only reads.
     */
    suspend fun allDecisions(): Map<String, RelayAuthDecision> = edit { it.decisions }

    suspend fun allRationales(): Map<String, Map<AuthPurposeKind, Set<String>>> = edit { it.rationales }

    suspend fun allLastUsed(): Map<String, Long> = edit { it.lastUsed }

    suspend fun decision(url: String): RelayAuthDecision? = edit { it.decisions[url] }

    suspend fun setDecision(
        url: String,
        decision: RelayAuthDecision,
    ) = edit({ it.copy(decisions = it.decisions + (url to decision)) }) {}

    suspend fun removeDecision(url: String) = edit({ it.copy(decisions = it.decisions - url) }) {}

    /** Notes a log-in to [url] at [at] and what it was for. */
    suspend fun recordUse(
        url: String,
        at: Long,
        purposes: Map<AuthPurposeKind, Set<String>>,
    ) = edit({ s ->
        val merged = (s.rationales[url] ?: emptyMap()).toMutableMap()
        // Kinds merge as set unions and lastUsed is overwritten: READ {a} followed by READ {b, c}
        // leaves READ {a, b, c} and the later time.
        purposes.forEach { (kind, ids) -> merged[kind] = (merged[kind] ?: emptySet()) + ids }
        s.copy(lastUsed = s.lastUsed + (url to at), rationales = s.rationales + (url to merged))
    }) {}
}
