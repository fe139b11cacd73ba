/*
 * Keeps coordinator configs in one field: each save replaces the whole list, and load returns the
 * last list saved, or the constructor's list before any save.
 */
package com.bririria.cordn.client

/** Keeps coordinator configs in memory only. */
class InMemoryCordnCoordinatorStore(
    initial: List<CoordinatorConfig> = emptyList(),
) : CordnCoordinatorStore {
    private var configs = initial

    override suspend fun save(configs: List<CoordinatorConfig>) {
        this.configs = configs
    }

    override suspend fun load() = configs
}
