package com.bririria.amethyst.desktop.ui.settings

import com.bririria.amethyst.commons.appupdate.AppUpdateController
import com.bririria.amethyst.commons.appupdate.ui.AppUpdateSettingsSection
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.relayauth.RelayAuthSettingsScreen
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.app.DesktopAppModules
import java.io.File

/** The Settings screen's entries, one [SettingsEntry] each; a feature adds its own entry here. */
fun desktopSettingsEntries(
    accountViewModel: AccountViewModel,
    nav: INav,
    modules: DesktopAppModules,
    updates: AppUpdateController?,
): List<SettingsEntry> =
    listOfNotNull(
        updates?.let {
            SettingsEntry(SettingsEntryMeta("app_update", "App update", "Check for a newer version of the app and install it")) { AppUpdateSettingsSection(it) }
        },
        SettingsEntry(SettingsEntryMeta("local_event_store", "Local event store", "The events kept on this computer: clear, prune, vacuum, export, import")) {
            LocalEventStoreSettings(modules.localRelayStore, File(modules.filesDir, "events-export.jsonl"))
        },
        SettingsEntry(SettingsEntryMeta("relay_auth", "Relay authentication", "Which relays the app logs in to (NIP-42 AUTH): sessions, blocked, recent")) {
            RelayAuthSettingsScreen(accountViewModel, nav, modules.relayAuthLedger)
        },
    )
