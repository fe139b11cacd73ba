package com.bririria.amethyst.commons.napplet

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Per-napplet overlay transport choice (open web vs Tor), keyed by napplet
 * coordinate. Read synchronously via [useTor]; coordinates without a stored
 * choice default to Tor. Backed by one Preferences key per coordinate in
 * [dataStore].
 */
class NsiteNetworkChoices(
    private val dataStore: DataStore<Preferences>,
    private val scope: CoroutineScope,
) {
    private val modes = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    // Loads stored choices once; choices set in memory before loading finishes win.
    private val hydration =
        scope.launch {
            val prefs: Preferences = dataStore.data.first()
            // Any stored value other than OPEN reads as Tor, and every key is taken as a
            // coordinate.
            val stored: Map<String, Boolean> =
                prefs.asMap().entries.associate { (key, value) ->
                    key.name to (value != OPEN_WEB)
                }
            // The right-hand map wins on clashes, so a choice set before loading overrides the
            // stored one.
            modes.update { current -> stored + current }
        }

    suspend fun awaitReady() {
        hydration.join()
    }

    /**
     * Until hydration finishes, stored open-web choices are not visible yet.
     */
    fun useTor(coordinate: String): Boolean = modes.value[coordinate] ?: true

    fun set(
        coordinate: String,
        useTor: Boolean,
    ) {
        // Memory updates first so reads see the choice at once. The disk write is not awaited.
        modes.update { it + (coordinate to useTor) }
        scope.launch {
            dataStore.edit {
                it[stringPreferencesKey(coordinate)] = if (useTor) TOR else OPEN_WEB
            }
        }
    }

    private companion object {
        const val OPEN_WEB = "OPEN"
        const val TOR = "TOR"
    }
}
