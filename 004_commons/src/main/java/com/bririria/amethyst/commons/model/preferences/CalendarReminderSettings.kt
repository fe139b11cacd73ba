/*
 * Stores the calendar reminder settings, and the log of reminders already posted, each in a
 * preferences DataStore. The settings store maps missing keys to the defaults, so a fresh store
 * reads as disabled with a 15-minute lead. The log store keeps posted event ids in one string set,
 * which CalendarReminderScanner checks and extends.
 */
package com.bririria.amethyst.commons.model.preferences

import androidx.compose.runtime.Immutable
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Whether calendar reminders are on, and how many minutes before an event's start they fire. */
@Immutable
data class CalendarReminderSettings(
    val enabled: Boolean = false,
    val leadMinutes: Int = DEFAULT_LEAD_MINUTES,
) {
    companion object {
        const val DEFAULT_LEAD_MINUTES = 15

        /** The lead times the settings screen offers, in minutes. */
        val LEAD_TIME_CHOICES = listOf(5, 15, 30, 60)
    }
}

/** The [CalendarReminderSettings], kept in [dataStore]. */
class CalendarReminderSettingsStore(
    private val dataStore: DataStore<Preferences>,
) {
    val flow: Flow<CalendarReminderSettings> =
        dataStore.data.map { CalendarReminderSettings(it[ENABLED] ?: false, it[LEAD_MINUTES] ?: CalendarReminderSettings.DEFAULT_LEAD_MINUTES) }

    /**
     * Takes one snapshot of the current values.
     */
    suspend fun load(): CalendarReminderSettings = flow.first()

    suspend fun setEnabled(enabled: Boolean) {
        dataStore.edit { it[ENABLED] = enabled }
    }

    suspend fun setLeadMinutes(minutes: Int) {
        // Any value is stored; nothing limits it to LEAD_TIME_CHOICES.
        dataStore.edit { it[LEAD_MINUTES] = minutes }
    }

    private companion object {
        val ENABLED = booleanPreferencesKey("enabled")
        val LEAD_MINUTES = intPreferencesKey("lead_minutes")
    }
}

/** The events whose reminder was posted, kept in [dataStore] so that none is posted twice. */
class CalendarReminderLogStore(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * Reads one snapshot; an absent set means nothing was posted.
     */
    suspend fun wasPosted(eventId: String): Boolean = dataStore.data.first()[POSTED]?.contains(eventId) == true

    suspend fun markPosted(eventId: String) {
        // Inside edit, the read and the write happen in one transaction, so two concurrent marks
        // both land. The set only ever grows.
        dataStore.edit { it[POSTED] = it[POSTED].orEmpty() + eventId }
    }

    private companion object {
        val POSTED = stringSetPreferencesKey("posted")
    }
}
