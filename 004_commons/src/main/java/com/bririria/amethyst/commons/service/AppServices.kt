package com.bririria.amethyst.commons.service

import com.bririria.amethyst.commons.cartridges.CartSaveStore
import com.bririria.amethyst.commons.favorites.FavoriteAppsRegistry
import com.bririria.amethyst.commons.model.preferences.CalendarReminderSettingsStore
import com.bririria.amethyst.commons.cordn.OkHttpCordnBlossomHttp
import com.bririria.cordn.client.CordnBlobStore
import com.bririria.cordn.client.CordnTipBlobStore

/**
 * The app-wide services screens reach through
 * [LocalAppServices][com.bririria.amethyst.commons.ui.platform.LocalAppServices]. The platform's
 * start creates one implementation; the other members the screens read (blossomServerFinder,
 * calendarReminderSettings, cordnBlobStore) join it with their own classes.
 */
interface AppServices {
    /** The user's favorite apps. */
    val favoriteApps: FavoriteAppsRegistry

    /** Finds the server that holds a `blossom:` URI's blob. */
    val blossomServerFinder: BlossomServerFinder
    /** The calendar reminder settings (on/off, lead time). */
    val calendarReminderSettings: CalendarReminderSettingsStore

    /** Starts (true) or stops (false) the background scan that fires calendar reminders. */
    fun setCalendarRemindersScheduled(enabled: Boolean)

    /** The cartridges' saves, kept in the app's folder. */
    val cartSaveStore: CartSaveStore
    /** Cordn's blobs on the Blossom [servers]. */
    fun cordnBlobStore(servers: List<String>): CordnBlobStore = CordnTipBlobStore(servers, OkHttpCordnBlossomHttp())

    /** The signer's kept answers per connected app (Settings' "Connected apps"). */
    val signerPermissions: com.bririria.amethyst.commons.connectedApps.signers.NostrSignerPermissionLedger
}
