package com.bririria.cordn.client

/**
 * Stores [config], replacing any entry with the same pub key.
 */
public suspend fun CordnCoordinatorStore.upsert(config: CoordinatorConfig) {
    // Every stored entry with this key is dropped first, so the config is stored once and moves to
    // the end of the list.
    val kept = load().filterNot { it.pubKey == config.pubKey }
    save(kept + config)
}

/**
 * Drops the coordinator registered for [coordinatorPubKey] from the store.
 * Returns whether a registration was actually removed.
 */
public suspend fun CordnCoordinatorStore.remove(coordinatorPubKey: String): Boolean {
    val before = load()
    val after = before.filterNot { it.pubKey == coordinatorPubKey }
    // Equal sizes mean nothing matched, so the function returns before saving and the store is not
    // written.
    if (after.size == before.size) return false
    save(after)
    return true
}

/**
 * Records the coordinators in [open] into the store: stored entries for those
 * coordinators are replaced, and any entry for the coordinator [forgotten] is
 * dropped before merging. All other stored entries are kept.
 */
public suspend fun CordnCoordinatorStore.rememberOpen(
    open: List<CoordinatorConfig>,
    forgotten: String? = null,
) {
    val openKeys = open.map { it.pubKey }.toSet()
    val kept = load().filterNot { it.pubKey in openKeys || it.pubKey == forgotten }
    save(kept + open)
}
