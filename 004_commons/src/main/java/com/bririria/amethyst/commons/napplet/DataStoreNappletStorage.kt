/*
 * Implements napplet key-value storage over one Preferences DataStore by folding account, napplet
 * coordinate and key into a single string preference name. Reads take the first snapshot of the
 * data flow, writes go through edit, and keys lists the names under the current prefix with that
 * prefix removed.
 */
package com.bririria.amethyst.commons.napplet

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Napplet key-value storage kept in one DataStore, each key under `<account>\u0000<coordinate>\u0000<key>`,
 * so accounts and napplets never see each other's values. [accountScope] names the account at each access.
 */
class DataStoreNappletStorage(
    private val dataStore: DataStore<Preferences>,
    private val accountScope: () -> String,
) : NappletStorage {
    /** The same store, fixed to [pubKey]'s partition. */
    fun forAccount(pubKey: String) = DataStoreNappletStorage(dataStore) { pubKey }

    private fun prefix(coordinate: String) = accountScope() + SEP + coordinate + SEP

    override suspend fun get(
        coordinate: String,
        key: String,
    ): String? = dataStore.data.first()[stringPreferencesKey(prefix(coordinate) + key)]

    override suspend fun set(
        coordinate: String,
        key: String,
        value: String,
    ) {
        dataStore.edit { it[stringPreferencesKey(prefix(coordinate) + key)] = value }
    }

    override suspend fun remove(
        coordinate: String,
        key: String,
    ) {
        dataStore.edit { it.remove(stringPreferencesKey(prefix(coordinate) + key)) }
    }

    override suspend fun keys(coordinate: String): List<String> {
        val prefix = prefix(coordinate)
        // Scans every key in the store, all accounts included; the trailing separator keeps
        // coordinate "c" from matching names under coordinate "cd".
        return dataStore.data.first().asMap().keys.map { it.name }.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
    }

    private companion object {
        const val SEP = "\u0000"
    }
}
