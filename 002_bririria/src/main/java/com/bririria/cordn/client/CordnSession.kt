package com.bririria.cordn.client

import com.bririria.quartz.cordn.spec00Coordinator.CoordinatorServerInfo
import com.bririria.quartz.utils.TimeUtils

/**
 * A live CORDN coordinator session: the [CordnGroupManager], the coordinator's [CoordinatorConfig],
 * a [CordnKeyPackages] helper, and the session's [CoordinatorHealth].
 */
class CordnSession internal constructor(
    config: CoordinatorConfig,
    val manager: CordnGroupManager,
    val keyPackages: CordnKeyPackages,
    /** This session's last-success / last-failure record, updated by [serverInfo]. */
    val health: CoordinatorHealth,
    private val scope: CordnCoordinatorScope,
    private val clock: () -> Long = { TimeUtils.now() },
) {
    /** This coordinator's pubkey. Tracks [config]. */
    val coordinatorPubKey: String
        get() = config.pubKey

    /**
     * The coordinator's server info, as the scope reports it; `null` when there is none.
     * A failure is recorded into [health] and rethrown; a non-null answer is recorded as a success.
     */
    suspend fun serverInfo(): CoordinatorServerInfo? {
        try {
            val info = scope.serverInfo()
            // A null answer records neither a success nor a failure in health.
            return info.also { if (it != null) health.recordSuccess(clock()) }
        } catch (e: Exception) {
            // The failure is recorded before rethrowing, so health reflects it even though the
            // caller still gets the exception.
            health.recordFailure(clock(), e.message)
            throw e
        }
    }

    val oversizedTransfers: Int
        get() = scope.coordinator.oversizedTransfers

    /**
     * Submits a join request for [gid]. Pass [keyPackageRef] to reuse an existing KeyPackage;
     * otherwise a new one is published first. Returns the manager's response.
     */
    suspend fun requestToJoin(
        gid: String,
        keyPackageRef: String? = null,
    ): Long {
        // A new KeyPackage is published only when no ref is given, and before the join request, so
        // nothing here withdraws it if the join fails.
        val ref = keyPackageRef ?: keyPackages.publishNew().keyPackageRef
        return manager.requestToJoin(gid, ref)
    }

    /** Closes this session (closes [scope]). */
    internal suspend fun close() {
        scope.close()
    }

    /** Replaces the label of this session's [config], keeping everything else. */
    internal fun relabel(newLabel: String?) {
        config = config.copy(label = newLabel)
    }

    /** This coordinator's current configuration. */
    var config: CoordinatorConfig = config
        // Only relabel replaces it, and coordinatorPubKey reads it on each access.
        private set

    /** Exposure of [gid]'s group, given whether this client has published KeyPackages. */
    suspend fun exposure(gid: String): GroupExposure? = manager.exposure(gid, keyPackages.hasPublished())
}
