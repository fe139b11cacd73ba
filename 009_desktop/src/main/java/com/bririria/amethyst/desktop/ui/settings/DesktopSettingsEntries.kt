/*
 * Assembles the Settings screen's entries as a list. Each entry pairs a SettingsEntryMeta (an id,
 * a title and a one-line description) with the composable that draws its section. The app-update
 * entry exists only when an AppUpdateController is given. Entries needing a full screen pass a
 * title and content to the open callback instead of drawing inline.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.appupdate.AppUpdateController
import com.bririria.amethyst.commons.appupdate.ui.AppUpdateSettingsSection
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.relayauth.RelayAuthSettingsScreen
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn.CordnSettingsHost
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.desktop.app.DesktopAppModules
import java.io.File

/**
 * The Settings screen's entries, one [SettingsEntry] each; a feature adds its own entry here. An
 * entry whose settings fill a screen of their own shows it through [open] (a title and its content).
 */
fun desktopSettingsEntries(
    accountViewModel: AccountViewModel,
    nav: INav,
    modules: DesktopAppModules,
    updates: AppUpdateController?,
    open: (String, @Composable () -> Unit) -> Unit = { _, _ -> },
): List<SettingsEntry> =
    listOfNotNull(
        updates?.let {
            // listOfNotNull drops this entry when updates is null, so the list then starts with
            // the event store.
            SettingsEntry(SettingsEntryMeta("app_update", "App update", "Check for a newer version of the app and install it")) { AppUpdateSettingsSection(it) }
        },
        SettingsEntry(SettingsEntryMeta("local_event_store", "Local event store", "The events kept on this computer: clear, prune, vacuum, export, import")) {
            // Export and import default to events-export.jsonl in the app's files folder.
            LocalEventStoreSettings(modules.localRelayStore, File(modules.filesDir, "events-export.jsonl"))
        },
        SettingsEntry(SettingsEntryMeta("relay_auth", "Relay authentication", "Which relays the app logs in to (NIP-42 AUTH): sessions, blocked, recent")) {
            RelayAuthSettingsScreen(accountViewModel, nav, modules.relayAuthLedger)
        },
        SettingsEntry(SettingsEntryMeta("cordn", "Cordn groups", "Key packages, backup and restore, moving your groups to another device")) {
            // The default open ignores its arguments, so unless the caller passes one, this button
            // does nothing.
            OutlinedButton(onClick = { open("Cordn groups") { CordnSettingsHost(accountViewModel, nav) } }) { Text("Open") }
        },
        SettingsEntry(SettingsEntryMeta("connected_apps", "Connected apps", "The apps that may use your key (napplets, sites, remote-signer clients) and what they keep")) {
            com.bririria.amethyst.commons.ui.screen.loggedIn.settings.nip46.ConnectedAppsSettings(accountViewModel, nav)
        },
    )
