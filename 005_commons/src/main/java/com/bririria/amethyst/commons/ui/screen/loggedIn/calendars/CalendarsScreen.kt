package com.bririria.amethyst.commons.ui.screen.loggedIn.calendars

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.calendar_collections
import com.bririria.amethyst.commons.resources.calendar_reminder_settings_title
import com.bririria.amethyst.commons.resources.edit_calendar_collection
import com.bririria.amethyst.commons.resources.new_calendar_collection
import com.bririria.amethyst.commons.ui.components.rememberViewModel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.screen.loggedIn.calendars.create.NewCalendarCollectionScreen
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip52Calendar.calendar.CalendarCollectionEvent
import kotlin.reflect.KClass

/** What the Calendars screen shows in its place: the agenda, a collection's editor, or the reminder settings. */
private sealed interface CalendarsPage {
    data object Agenda : CalendarsPage

    /** The editor of the collection [dTag]; null is a new one. */
    data class Editor(
        val dTag: String?,
    ) : CalendarsPage

    data object Reminders : CalendarsPage
}

/**
 * The Calendars screen: the day agenda beside the user's collections (a tap opens one to edit, its
 * chip narrows the agenda to its events), a new collection, and the reminder settings; the editor
 * and the settings open in its place, and their back arrow comes back here.
 */
@Composable
fun CalendarsScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // One per login: a new login of the same key is a new account.
    val model = rememberViewModel(key = "calendars-" + System.identityHashCode(accountViewModel.account)) { CalendarsViewModel(accountViewModel.account) }
    var page by remember { mutableStateOf<CalendarsPage>(CalendarsPage.Agenda) }
    val inPlace = remember(nav) { InPlaceNav(nav) { page = CalendarsPage.Agenda } }
    when (val current = page) {
        CalendarsPage.Agenda ->
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 16.dp)) { CalendarDayView(model, accountViewModel, nav) }
                VerticalDivider()
                CollectionsPanel(model, onOpen = { page = CalendarsPage.Editor(it) }, onReminders = { page = CalendarsPage.Reminders })
            }
        is CalendarsPage.Editor ->
            // Each opening gets its own editor view model, so a new collection starts empty.
            OwnViewModelStore(current) { NewCalendarCollectionScreen(inPlace, accountViewModel, current.dTag) }
        CalendarsPage.Reminders -> CalendarReminderSettingsScreen(inPlace)
    }
}

@Composable
private fun CollectionsPanel(
    model: CalendarsViewModel,
    onOpen: (String?) -> Unit,
    onReminders: () -> Unit,
) {
    val calendars by model.ownCalendars.collectAsStateWithLifecycle()
    val selected by model.selectedCalendar.collectAsStateWithLifecycle()
    Column(
        Modifier.width(300.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringRes(Res.string.calendar_collections), style = MaterialTheme.typography.titleMedium)
        calendars.forEach { note -> CollectionRow(note, selected, model, onOpen) }
        OutlinedButton(onClick = { onOpen(null) }, modifier = Modifier.fillMaxWidth()) {
            Icon(MaterialSymbols.Add, contentDescription = null)
            Text(stringRes(Res.string.new_calendar_collection))
        }
        OutlinedButton(onClick = onReminders, modifier = Modifier.fillMaxWidth()) {
            Icon(MaterialSymbols.Notifications, contentDescription = null)
            Text(stringRes(Res.string.calendar_reminder_settings_title))
        }
    }
}

@Composable
private fun CollectionRow(
    note: Note,
    selected: String?,
    model: CalendarsViewModel,
    onOpen: (String?) -> Unit,
) {
    val event = note.event as? CalendarCollectionEvent ?: return
    val dTag = event.dTag()
    Row(Modifier.fillMaxWidth().clickable { onOpen(dTag) }, verticalAlignment = Alignment.CenterVertically) {
        FilterChip(
            selected = selected == dTag,
            onClick = { model.selectedCalendar.value = if (selected == dTag) null else dTag },
            label = { Text(event.title().orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = { onOpen(dTag) }) { Icon(MaterialSymbols.Edit, contentDescription = stringRes(Res.string.edit_calendar_collection)) }
    }
}

/** Runs [content] with a view model store of its own for [key], cleared when it leaves. */
@Composable
private fun OwnViewModelStore(
    key: Any,
    content: @Composable () -> Unit,
) {
    val owner = remember(key) { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}

/** The app's navigator, but Back (and a screen closing itself) comes back to the Calendars screen through [back]. */
private class InPlaceNav(
    private val nav: INav,
    private val back: () -> Unit,
) : INav by nav {
    override fun popBack() = back()

    override fun popUpTo(
        route: Route,
        upTo: KClass<out Route>,
    ) = nav.popUpTo(route, upTo)
}
