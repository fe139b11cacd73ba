/*
 * Keeps per-app signer permissions in one JSON file. The store reads and writes the whole map, and
 * the ledger decides, records and revokes against it under a lock. Nothing is cached in memory, so
 * every call reads the file again and every change rewrites it whole.
 */
package com.bririria.amethyst.commons.connectedApps.signers

import com.bririria.amethyst.commons.util.KmpLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File

/** Where the signer ledger keeps its "always" answers: app → op key → allowed. */
class NostrSignerPermissionStore(
    private val file: File,
) {
    fun read(): Map<String, Map<String, Boolean>> =
        runCatching {
            // A missing, unreadable or malformed file, or any value that is not a boolean, reads
            // as no permissions at all.
            Json.parseToJsonElement(file.readText()).jsonObject.mapValues { (_, ops) ->
                ops.jsonObject.mapValues { it.value.jsonPrimitive.boolean }
            }
        }.getOrDefault(emptyMap())

    fun write(grants: Map<String, Map<String, Boolean>>) {
        file.parentFile?.mkdirs()
        val json = JsonObject(grants.mapValues { (_, ops) -> JsonObject(ops.mapValues { JsonPrimitive(it.value) }) })
        // Written to a side file first and renamed over the target; if the rename fails, the side
        // file is copied over and then removed.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.toString())
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }
}

/**
 * The signer answers that apps (napplets, sites, remote-signer clients) were given "always" for,
 * per app coordinate and [NostrSignerOp]. Once and session answers are not kept here.
 * The Settings screen's "Connected apps" lists [apps] and revokes through [revoke] / [revokeAll].
 */
class NostrSignerPermissionLedger(
    private val store: NostrSignerPermissionStore,
) {
    /**
     * Serializes read-modify-write within this ledger only; another ledger over the same file has
     * its own lock.
     */
    private val lock = KmpLock()

    /** Read from the store each time, so ledgers over one store (the host's, Settings') agree. */
    private fun loaded(): Map<String, Map<String, Boolean>> = store.read()

    /** The kept answer for [op] from [app] (a narrow op falls back to its coarse one), or null to ask. */
    fun decide(
        app: String,
        op: NostrSignerOp,
        coarse: NostrSignerOp? = null,
    ): SignerOpGrant? =
        lock.withLock {
            val ops = loaded()[app] ?: return@withLock null
            // The exact key wins over the coarse one even when it denies. For example,
            // "decrypt:peer" false with "decrypt" true gives DenyAlways.
            val allowed = ops[op.key] ?: coarse?.let { ops[it.key] } ?: return@withLock null
            if (allowed) SignerOpGrant.AllowAlways else SignerOpGrant.DenyAlways
        }

    /** Keeps [grant] when it is an "always" answer; once answers change nothing. */
    fun record(
        app: String,
        op: NostrSignerOp,
        grant: SignerOpGrant,
    ) {
        val allowed =
            when (grant) {
                SignerOpGrant.AllowAlways -> true
                SignerOpGrant.DenyAlways -> false
                else -> return
            }
        // Adds or overwrites one op for the app and keeps its other ops.
        update { it + (app to ((it[app] ?: emptyMap()) + (op.key to allowed))) }
    }

    /** Every kept answer: app coordinate → op key → allowed. */
    fun apps(): Map<String, Map<String, Boolean>> = lock.withLock { loaded() }

    fun revoke(
        app: String,
        opKey: String,
    ) = update { all ->
        val left = (all[app] ?: emptyMap()) - opKey
        // Removing an app's last op drops the app, so apps never lists an empty entry.
        if (left.isEmpty()) all - app else all + (app to left)
    }

    fun revokeAll(app: String) = update { it - app }

    private fun update(change: (Map<String, Map<String, Boolean>>) -> Map<String, Map<String, Boolean>>) {
        lock.withLock {
            // Reading and writing under the same lock keeps two updates through this ledger from
            // losing each other's change.
            store.write(change(loaded()))
        }
    }
}
