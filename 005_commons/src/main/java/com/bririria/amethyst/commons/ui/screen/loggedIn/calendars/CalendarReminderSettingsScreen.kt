/*
 * Renders the calendar reminder settings from the stored preferences and writes each user change
 * back. The shown values come only from the store's flow, so a tap updates the screen once the
 * store emits the new value; there is no separate local copy. Store writes run in coroutines from
 * the composition's scope. Toggling the switch hands the new value straight to the app services
 * without waiting for that write to finish.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.preferences.CalendarReminderSettings
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.calendar_reminder_settings_enabled_subtitle
import com.bririria.amethyst.commons.resources.calendar_reminder_settings_enabled_title
import com.bririria.amethyst.commons.resources.calendar_reminder_settings_lead_choice
import com.bririria.amethyst.commons.resources.calendar_reminder_settings_lead_subtitle
import com.bririria.amethyst.commons.resources.calendar_reminder_settings_lead_title
import com.bririria.amethyst.commons.resources.calendar_reminder_settings_title
import com.bririria.amethyst.commons.resources.settings_section_reminders
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.platform.LocalAppServices
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsBlockTile
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsDivider
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsSection
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsSwitchTile
import com.bririria.amethyst.commons.ui.stringRes

import kotlinx.coroutines.launch

/**
 * Settings screen for calendar event reminders: a switch that turns reminders
 * on or off and a segmented picker for how many minutes ahead they fire.
 *
 * Every change is saved through the
 * [CalendarReminderSettingsStore][com.bririria.amethyst.commons.model.preferences.CalendarReminderSettingsStore];
 * toggling the switch also calls
 * [AppServices.setCalendarRemindersScheduled][com.bririria.amethyst.commons.service.AppServices.setCalendarRemindersScheduled].
 * The lead-time picker is disabled while reminders are off.
 */
@Composable
fun CalendarReminderSettingsScreen(nav: INav) {
    // App-wide services come from a composition local, so this screen needs a provider higher up
    // the tree.
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // Keyed on services, so the store is looked up again only when a different services instance
    // is provided, not on every recomposition.
    val store = remember(services) { services.calendarReminderSettings }
    // Until the flow first emits, the defaults of a freshly built CalendarReminderSettings are
    // shown. Collection pauses while the lifecycle is below STARTED, and each emission recomposes
    // with fresh enabled and leadMinutes values.
    val prefs by store.flow.collectAsStateWithLifecycle(initialValue = CalendarReminderSettings())
    val enabled = prefs.enabled
    val leadMinutes = prefs.leadMinutes

    // The Scaffold's inner padding is applied before scrolling so content starts below the top
    // bar; the fixed 16/12 dp padding then sits inside the scrolling area.
    Scaffold(topBar = { TopBarWithBackButton(stringRes(Res.string.calendar_reminder_settings_title), nav) }) { padding ->
        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            SettingsSection(title = Res.string.settings_section_reminders) {
                // checked is bound to the stored value, so the switch visibly flips only after the
                // store emits. The scheduler call below uses the callback argument rather than
                // prefs, so it does not depend on the launched write having finished.
                SettingsSwitchTile(
                    leadingIcon = MaterialSymbols.Notifications,
                    title = Res.string.calendar_reminder_settings_enabled_title,
                    subtitle = Res.string.calendar_reminder_settings_enabled_subtitle,
                    checked = enabled,
                    onCheckedChange = { newEnabled ->
                        scope.launch { store.setEnabled(newEnabled) }
                        // Tell the platform scheduler about the new state right away.
                        services.setCalendarRemindersScheduled(newEnabled)
                    },
                )
                // Visual separator between the switch tile and the lead-time tile.
                SettingsDivider()
                SettingsBlockTile(
                    leadingIcon = MaterialSymbols.Schedule,
                    title = stringRes(Res.string.calendar_reminder_settings_lead_title),
                    subtitle = stringRes(Res.string.calendar_reminder_settings_lead_subtitle),
                ) {
                    // Button order follows the order of LEAD_TIME_CHOICES.
                    val choices = CalendarReminderSettings.LEAD_TIME_CHOICES
                    // itemShape(index, choices.size) rounds only the outer ends. With four
                    // choices, index 0 gets the rounded start and index 3 the rounded end.
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        // A button is selected only when its minutes equal the stored lead time.
                        // If the stored value is not among the choices, no button appears
                        // selected.
                        choices.forEachIndexed { index, minutes ->
                            SegmentedButton(
                                selected = minutes == leadMinutes,
                                onClick = { scope.launch { store.setLeadMinutes(minutes) } },
                                shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                                enabled = enabled,
                                icon = {},
                            ) {
                                // minutes is passed twice: once as the quantity that picks the
                                // plural form and once as the format argument. A choice of 1 picks
                                // the singular form filled with 1, while 15 picks the plural form
                                // filled with 15.
                                val label = pluralStringRes(Res.plurals.calendar_reminder_settings_lead_choice, minutes, minutes)
                                Text(label)
                            }
                        }
                    }
                }
            }
        }
    }
}
