package com.bririria.amethyst.desktop.app

import com.bririria.amethyst.commons.cartridges.cartSaveStore
import com.bririria.amethyst.commons.favorites.FavoriteAppsRegistry
import com.bririria.amethyst.commons.model.preferences.CalendarReminderSettingsStore
import com.bririria.amethyst.commons.service.AppServices
import com.bririria.amethyst.commons.service.BlossomServerFinder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The desktop's [AppServices], created once in `main` over the app's [DesktopAppModules]. */
class DesktopAppServices(
    modules: DesktopAppModules,
) : AppServices {
    override val favoriteApps: FavoriteAppsRegistry = modules.favoriteApps

    override val blossomServerFinder = BlossomServerFinder()
    override val calendarReminderSettings = CalendarReminderSettingsStore(modules.appStores.getDataStore("calendar_reminder_settings"))
    override val cartSaveStore = modules.appStores.cartSaveStore()
    override val signerPermissions = com.bririria.amethyst.commons.connectedApps.signers.NostrSignerPermissionLedger(modules.signerPermissionStore)

    private val remindersScheduled = MutableStateFlow(false)

    /** Whether the user wants the calendar reminder scan to run; the scanner follows it. */
    val calendarRemindersScheduled: StateFlow<Boolean> = remindersScheduled.asStateFlow()

    override fun setCalendarRemindersScheduled(enabled: Boolean) {
        remindersScheduled.value = enabled
    }
}
