/*
 * Persists update settings as three DataStore preference entries: load reads one snapshot and
 * fills defaults for absent keys, and save writes every field in one edit transaction.
 */
package com.bririria.amethyst.commons.appupdate

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * [AppUpdateSettingsPersistence] backed by an AndroidX DataStore. Persists
 * the auto-check flag, the skipped version, and the last-check timestamp.
 */
class AppUpdateSettingsStore(
    private val store: DataStore<Preferences>,
) : AppUpdateSettingsPersistence {
    override suspend fun load(): AppUpdateSettings {
        // first() reads the current snapshot once instead of following later changes.
        val prefs = store.data.first()
        // Absent keys fall back to auto-check on, no skipped version and a last check at 0L.
        return AppUpdateSettings(
            autoCheck = prefs[KEY_AUTO_CHECK] ?: true,
            skippedVersion = prefs[KEY_SKIPPED],
            lastCheckAt = prefs[KEY_LAST_CHECK] ?: 0L,
        )
    }

    override suspend fun save(settings: AppUpdateSettings) {
        store.edit { prefs ->
            prefs[KEY_AUTO_CHECK] = settings.autoCheck
            val skipped = settings.skippedVersion
            // Preferences cannot hold null, so a cleared skipped version removes the key, and load
            // then returns null again.
            if (skipped == null) {
                prefs.remove(KEY_SKIPPED)
            } else {
                prefs[KEY_SKIPPED] = skipped
            }
            prefs[KEY_LAST_CHECK] = settings.lastCheckAt
        }
    }

    companion object {
        /**
         * These key names are what is stored; renaming one orphans its saved value.
         */
        val KEY_AUTO_CHECK = booleanPreferencesKey("appupdate.autoCheck")
        val KEY_SKIPPED = stringPreferencesKey("appupdate.skippedVersion")
        val KEY_LAST_CHECK = longPreferencesKey("appupdate.lastCheckAt")
    }
}
