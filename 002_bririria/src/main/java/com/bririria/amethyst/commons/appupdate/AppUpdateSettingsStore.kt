/*
 * Maps update settings to and from three preference keys in a DataStore. load reads one snapshot
 * and fills defaults for absent keys, while save writes every field in a single edit transaction,
 * so the stored values change together.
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
 * Persists the auto-update preferences in a DataStore<Preferences>.
 *
 * `autoCheck` defaults to true when the key is absent.
 */
class AppUpdateSettingsStore(
    private val store: DataStore<Preferences>,
) : AppUpdateSettingsPersistence {
    override suspend fun load(): AppUpdateSettings {
        // first() takes only the current snapshot instead of collecting later changes.
        val prefs = store.data.first()
        return AppUpdateSettings(
            autoCheck = prefs[KEY_AUTO_CHECK] ?: true,
            skippedVersion = prefs[KEY_SKIPPED],
            lastCheckAt = prefs[KEY_LAST_CHECK] ?: 0L,
        )
    }

    override suspend fun save(settings: AppUpdateSettings) {
        store.edit { prefs ->
            prefs[KEY_AUTO_CHECK] = settings.autoCheck
            // A value of " 1.2.0 " is stored as "1.2.0", and a blank string removes the key, so a
            // later load returns null.
            val skipped = settings.skippedVersion?.trim()
            if (skipped.isNullOrEmpty()) {
                prefs.remove(KEY_SKIPPED)
            } else {
                prefs[KEY_SKIPPED] = skipped
            }
            prefs[KEY_LAST_CHECK] = settings.lastCheckAt
        }
    }

    companion object {
        /**
         * These strings name the stored entries, so renaming one makes previously saved values
         * unreadable.
         */
        val KEY_AUTO_CHECK = booleanPreferencesKey("appupdate.autoCheck")
        val KEY_SKIPPED = stringPreferencesKey("appupdate.skippedVersion")
        val KEY_LAST_CHECK = longPreferencesKey("appupdate.lastCheckAt")
    }
}
