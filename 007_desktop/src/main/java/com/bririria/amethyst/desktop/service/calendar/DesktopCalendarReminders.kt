/*
 * Runs calendar reminder scans on the given scope and posts due events as desktop notifications.
 * start() launches a repeating loop and requestScan() launches a one-off scan. Both paths go
 * through scanNow(), which a shared Mutex keeps one at a time. Each scan checks the notification
 * switch, Do Not Disturb and the reminder settings before handing accounts, lead minutes and the
 * reminder log to CalendarReminderScanner. Every due event then becomes one NotificationSpec under
 * a single thread id.
 */
package com.bririria.amethyst.desktop.service.calendar

import com.bririria.amethyst.commons.model.nip52Calendar.CalendarReminderScanner
import com.bririria.amethyst.commons.model.preferences.AppPreferenceStores
import com.bririria.amethyst.commons.model.preferences.CalendarReminderLogStore
import com.bririria.amethyst.commons.model.preferences.CalendarReminderSettingsStore
import com.bririria.amethyst.commons.moderation.notifications.NotifKind
import com.bririria.amethyst.commons.moderation.notifications.NotificationSpec
import com.bririria.amethyst.commons.moderation.notifications.SendResult
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.calendar_reminder_body
import com.bririria.amethyst.commons.resources.calendar_reminder_default_title
import com.bririria.amethyst.commons.ui.loadPluralStringRes
import com.bririria.amethyst.commons.ui.loadStringRes
import com.bririria.amethyst.desktop.app.DesktopNotifications
import com.bririria.quartz.utils.Log
import com.bririria.quartz.utils.TimeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Periodically scans the accounts' calendar events and posts a "starting soon"
 * notification for anything due, through the desktop notification dispatcher.
 * Disabled notifications and an active Do Not Disturb window skip the scan.
 */
class DesktopCalendarReminders(
    private val appStores: AppPreferenceStores,
    private val notifications: DesktopNotifications,
    private val accounts: () -> Set<String>,
    private val scope: CoroutineScope,
) {
    /**
     * The data store is created on first access, so building this object touches no storage until
     * a scan or requestScan runs.
     */
    private val settings: CalendarReminderSettingsStore by lazy {
        CalendarReminderSettingsStore(appStores.getDataStore("calendar_reminder_settings"))
    }
    private val log: CalendarReminderLogStore by lazy {
        CalendarReminderLogStore(appStores.getDataStore("calendar_reminder_log"))
    }

    /**
     * Serializes the periodic loop and any requestScan launches, so two scans never run against
     * the log at the same time.
     */
    private val scanning = Mutex()

    /**
     * Each call launches another loop, so it should be called once. The first scan runs right
     * away, and the delay starts after a scan ends, so scans are one minute plus scan time apart.
     */
    fun start() {
        scope.launch {
            while (isActive) {
                scanNow()
                delay(SCAN_INTERVAL_MS)
            }
        }
    }

    /** Scan now, outside the regular cadence. */
    fun requestScan() {
        // If the flow doesn't report enabled within the timeout, the scan still runs, and scanNow
        // reloads the settings and returns early when they are off.
        scope.launch {
            // Wait briefly for the settings flow to report reminders as enabled.
            withTimeoutOrNull(SETTINGS_WAIT_MS) { settings.flow.first { it.enabled } }
            scanNow()
        }
    }

    private suspend fun scanNow() {
        // Cancellation must propagate.
        try {
            // The early returns inside this inline lambda leave scanNow entirely, and withLock
            // still releases the mutex.
            scanning.withLock {
                val notifSettings = notifications.settings
                if (!notifSettings.enabled.value) return
                // One timestamp serves both the Do Not Disturb check and the scanner, so both
                // judge the same instant.
                val now = TimeUtils.now()
                if (notifSettings.dnd.value.isActive(now)) return

                val reminderSettings = settings.load()
                if (!reminderSettings.enabled) return

                // The accounts lambda is read once per scan. The callback's Boolean goes back to
                // the scanner for each due event.
                CalendarReminderScanner.scan(
                    accounts(),
                    reminderSettings.leadMinutes,
                    log,
                    now,
                ) { due ->
                    val title = due.title ?: loadStringRes(Res.string.calendar_reminder_default_title)
                    // minutesAway is both the plural quantity and the format argument, so 1 picks
                    // the singular form and 5 the plural with "5" inserted.
                    val body =
                        loadPluralStringRes(Res.plurals.calendar_reminder_body, due.minutesAway, due.minutesAway)
                    val result =
                        notifications.dispatcher.send(
                            NotificationSpec(
                                title,
                                body,
                                NotifKind.CALENDAR,
                                THREAD_ID,
                                due.eventId,
                            ),
                        )
                    if (result is SendResult.Failed) {
                        Log.w(TAG, "Could not post the reminder for ${due.eventId}", result.error)
                    }
                    // Reports whether the reminder was posted without failure.
                    result !is SendResult.Failed
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Other failures are logged so the periodic loop keeps running.
            Log.w(TAG, "Calendar reminder scan failed", e)
        }
    }

    companion object {
        private const val TAG = "DesktopCalendarReminders"
        private const val THREAD_ID = "calendar_reminders"

        /**
         * One minute, in milliseconds.
         */
        private const val SCAN_INTERVAL_MS = 60_000L
        private const val SETTINGS_WAIT_MS = 2_000L
    }
}
