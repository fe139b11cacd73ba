/*
 * Manages this device's key packages at one coordinator. publishNew makes a random secret, keeps
 * it in the local store under its ref, and publishes only the ref with its flags. openable and
 * consume check and spend the local secret when CordnGroupManager joins a group, and maintain tops
 * up the pool. The local store and the coordinator's list can differ, so openable decides whether
 * a published package is usable here.
 */
package com.bririria.cordn.client

import com.bririria.crypto.random.RandomInstance
import com.bririria.crypto.sha2.sha256
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.utils.TimeUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * This client's key packages at one coordinator: the coordinator holds the public part (named by
 * its ref, the SHA-256 of it), [store] the private part, so only this device can join with it.
 */
class CordnKeyPackages(
    private val coordinator: CordnCoordinator,
    private val store: CordnKeyPackageStore,
    private val clock: () -> Long = { TimeUtils.now() },
) {
    class Published(
        val keyPackageRef: String,
        val createdAt: Long,
        val lastResort: Boolean,
    )

    /** Publishes a new key package. A last-resort one stays after it is used. */
    suspend fun publishNew(lastResort: Boolean = false): Published {
        val secret = RandomInstance.bytes(32)
        /**
         * The ref is SHA-256 applied twice to the secret; only the ref, the flag and the time are
         * sent.
         */
        val ref = sha256(sha256(secret)).toHexKey()
        /**
         * Saved before the call, so if the call throws, the secret stays in the store with no
         * package published for it.
         */
        store.save(ref, secret)
        val createdAt = clock()
        coordinator.call(
            CordnCoordinator.KEY_PACKAGE_PUBLISH,
            buildJsonObject {
                put("ref", ref)
                put("lastResort", lastResort)
                put("createdAt", createdAt)
            },
        )
        return Published(ref, createdAt, lastResort)
    }

    /** The key packages the coordinator holds for this account. */
    suspend fun published(): List<Published> =
        coordinator.call(CordnCoordinator.KEY_PACKAGE_LIST).jsonArray.map {
            val o = it.jsonObject
            // Each entry must carry ref, createdAt and lastResort; a missing field throws.
            Published(o["ref"]!!.jsonPrimitive.content, o["createdAt"]!!.jsonPrimitive.long, o["lastResort"]!!.jsonPrimitive.boolean)
        }

    /** Withdraws [refs] from the coordinator and forgets their private parts. */
    suspend fun withdraw(refs: List<String>) {
        coordinator.call(CordnCoordinator.KEY_PACKAGE_WITHDRAW, buildJsonObject { put("refs", JsonArray(refs.map { JsonPrimitive(it) })) })
        // Local secrets are deleted only after the coordinator call returns, so a failed withdraw
        // leaves them openable.
        refs.forEach { store.delete(it) }
    }

    /** Whether this device can open [ref] (it holds the private part). */
    suspend fun openable(ref: String): Boolean = store.load(ref) != null

    /** Spends [ref] after joining with it. */
    suspend fun consume(ref: String) = store.delete(ref)

    // Looks at the local store, not the coordinator, so it answers true whenever any secret is
    // held.
    suspend fun hasPublished(): Boolean = store.list().isNotEmpty()

    /** Keeps at least [POOL] key packages that this device can open published. */
    suspend fun maintain() {
        // Counts only the packages whose secret this device holds; packages published from another
        // device do not fill the pool.
        val openable = published().count { openable(it.keyPackageRef) }
        // Example: with POOL 2 and one openable package, one more is published. With three, repeat
        // gets a negative count and publishes none.
        repeat(POOL - openable) { publishNew() }
    }

    companion object {
        const val POOL = 2
    }
}
