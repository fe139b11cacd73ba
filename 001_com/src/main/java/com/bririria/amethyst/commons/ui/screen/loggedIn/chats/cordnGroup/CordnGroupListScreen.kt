/*
 * Shows the account's Cordn groups as one sectioned list, with a section per coordinator, and a
 * top-bar menu that leads to the related Cordn screens. The screen reads the account's Cordn
 * runtime. It watches that runtime's group revision counter and rebuilds the ordered sections
 * whenever the counter changes. Each section header and each room row reads the coordinator's
 * health through healthOf. A header turns its name red and adds a note when the coordinator is
 * down, and that coordinator's rows are drawn faded. The list only shows and navigates; it never
 * changes runtime state.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.cordn.ui.CoordinatorHealthRow
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.accessibility_more_options
import com.bririria.amethyst.commons.resources.cordn_create_action
import com.bririria.amethyst.commons.resources.cordn_group_unavailable
import com.bririria.amethyst.commons.resources.cordn_group_unavailable_detail
import com.bririria.amethyst.commons.resources.cordn_groups_count
import com.bririria.amethyst.commons.resources.cordn_groups_down_note
import com.bririria.amethyst.commons.resources.cordn_groups_manage
import com.bririria.amethyst.commons.resources.cordn_groups_menu_invitations
import com.bririria.amethyst.commons.resources.cordn_groups_none
import com.bririria.amethyst.commons.resources.cordn_groups_none_detail
import com.bririria.amethyst.commons.resources.cordn_groups_title
import com.bririria.amethyst.commons.resources.cordn_hub_link
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.platform.AppBottomBar
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.rooms.CordnGroupRoomCompose
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn.CoordinatorIdentityRow
import com.bririria.amethyst.commons.ui.theme.dividerThickness
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.cordn.client.CoordinatorHealth

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Alpha for the room rows of a coordinator whose health reports down; healthy coordinators' rows
 * use full alpha 1f.
 */
private const val DIMMED = 0.55f

@Composable
fun CordnGroupListScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Null when Cordn is unavailable for this account; a notice is shown instead.
    val runtime = accountViewModel.account.cordnRuntime

    Scaffold(
        topBar = {
            TopBarWithBackButton(
                caption = stringRes(Res.string.cordn_groups_title),
                nav = nav,
            ) { CordnGroupListMenu(nav = nav) }
        },
        // Reselecting this screen's own entry in the bottom bar does nothing.
        bottomBar = {
            val bottomBarRoute = Route.CordnGroupList
            val onNavigateRoute =
                remember(nav) {
                    { route: Route ->
                        if (route != Route.CordnGroupList) {
                            // Only routes other than this screen reach navBottomBar. The lambda is
                            // remembered per nav, so AppBottomBar keeps the same callback across
                            // recompositions.
                            nav.navBottomBar(route)
                        }
                    }
                }
            AppBottomBar(
                route = bottomBarRoute,
                nav = nav,
                accountViewModel = accountViewModel,
                onNavigateRoute = onNavigateRoute,
            )
        },
    ) { padding ->
        if (runtime == null) {
            // Without a runtime there is nothing to group or collect, so the screen shows only
            // this notice.
            EmptyState(
                title = stringRes(Res.string.cordn_group_unavailable),
                modifier = Modifier.padding(padding),
                subtitle = stringRes(Res.string.cordn_group_unavailable_detail),
            )
            // The early return leaves only the content lambda. It also lets the code below treat
            // runtime as non-null.
            return@Scaffold
        }

        // Sectioned by coordinator, newest first; recomputed on every revision bump.
        val revision by runtime.groups.revision.collectAsStateWithLifecycle()
        val ordered =
            remember(revision) {
                // The value of all is read inside remember, keyed only by revision. A change to
                // all that does not bump revision leaves the list as it was. Example: A(X, 100),
                // B(X, 300), C(Y, 200) becomes X:[B, A], Y:[C]. X comes first because 300 beats
                // 200. groups.first() cannot fail, because groupBy never yields an empty list.
                runtime.groups.all.value
                    .groupBy { it.coordinatorPubKey }
                    .map { (pubKey, groups) ->
                        pubKey to groups.sortedByDescending { it.newestAt() }
                    }.sortedByDescending { (_, groups) -> groups.first().newestAt() }
            }

        // This is reached when the runtime exists but holds no groups at all.
        if (ordered.isEmpty()) {
            EmptyState(
                title = stringRes(Res.string.cordn_groups_none),
                modifier = Modifier.padding(padding),
                subtitle = stringRes(Res.string.cordn_groups_none_detail),
            )
            return@Scaffold
        }

        // Row keys combine coordinator and gid, so the same group id under
        // two coordinators stays unique.
        val listState = rememberLazyListState()
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            state = listState,
        ) {
            // Each coordinator emits one header item followed by its rooms, so the headers and
            // rows share one flat lazy list in the computed order.
            ordered.forEach { (pubKey, groups) ->
                item(key = "head-$pubKey") {
                    CoordinatorSection(
                        coordinatorPubKey = pubKey,
                        runtime = runtime,
                        groupCount = groups.size,
                        accountViewModel = accountViewModel,
                        nav = nav,
                    )
                }
                // The room key is the coordinator key and the gid joined with no separator. index
                // is only used to find the section's last row.
                itemsIndexed(groups, key = { _, room -> pubKey + room.gid }) { index, room ->
                    CoordinatorGroupRow(
                        room = room,
                        coordinatorPubKey = pubKey,
                        runtime = runtime,
                        isLast = index == groups.lastIndex,
                        accountViewModel = accountViewModel,
                        nav = nav,
                    )
                }
            }
        }
    }
}

/**
 * Rooms with no newest message, or no envelope, count as 0. That puts them after every dated room
 * in the descending sorts above.
 */
private fun CordnGroupChatroom.newestAt(): Long = newest.value?.envelope?.createdAt ?: 0L

/**
 * The heading for one coordinator's rooms: who they are, how reachable they
 * are, and how many rooms they hold.
 */
@Composable
private fun CoordinatorSection(
    coordinatorPubKey: String,
    runtime: CordnRuntime,
    groupCount: Int,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The header and every row under it each call healthOf for the same coordinator. Each call
    // collects its own state, but they all read the same runtime flow.
    val health = healthOf(runtime, coordinatorPubKey)

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, top = 16.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label comes from the coordinator's session config and is null when the runtime has
        // no session for that key. The lambda receives the display name that
        // CoordinatorIdentityRow resolves.
        CoordinatorIdentityRow(
            coordinatorPubKey = coordinatorPubKey,
            label = runtime.sessionOrNull(coordinatorPubKey)?.config?.label,
            accountViewModel = accountViewModel,
            nav = nav,
            avatarSize = 26.dp,
        ) { displayName ->
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (health.isDown()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
                // groupCount appears twice: first to pick the plural form, then as the format
                // argument. For example, 1 picks the singular text and fills in "1".
                Text(
                    text = pluralStringRes(Res.plurals.cordn_groups_count, groupCount, groupCount),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Indented under the labels, not the avatar.
        CoordinatorHealthRow(
            state = health,
            modifier = Modifier.padding(start = 34.dp),
        )

        // Explains why the rooms below are dimmed.
        if (health.isDown()) {
            // The start padding matches the health row above, so the note lines up with it under
            // the labels.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 34.dp, top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringRes(Res.string.cordn_groups_down_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/**
 * One room row under its coordinator's section.
 */
@Composable
private fun CoordinatorGroupRow(
    room: CordnGroupChatroom,
    coordinatorPubKey: String,
    runtime: CordnRuntime,
    isLast: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The same health lookup as the header's, so a row's alpha and its header's red name change
    // together.
    val health = healthOf(runtime, coordinatorPubKey)

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    // Dimmed, not disabled, while the coordinator is down.
                    .alpha(if (health.isDown()) DIMMED else 1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The room composable handles its own content and clicks; this row only adds alpha and
            // the divider.
            CordnGroupRoomCompose(
                room = room,
                accountViewModel = accountViewModel,
                nav = nav,
            )
        }
        // No divider under a section's last room, so the next coordinator header follows directly.
        if (!isLast) HorizontalDivider(thickness = dividerThickness)
    }
}

/**
 * The health state for one coordinator, re-read when the runtime's coordinator
 * list changes. Falls back to a default state when the runtime has no health
 * flow for this coordinator.
 */
@Composable
private fun healthOf(
    runtime: CordnRuntime,
    coordinatorPubKey: String,
): CoordinatorHealth.State {
    // The coordinator list is collected only to serve as a remember key. When the list changes,
    // the health lookup runs again, so a coordinator that had no flow yet can pick up its real
    // one.
    val coordinators by runtime.coordinators.collectAsStateWithLifecycle()
    val stateFlow =
        remember(runtime, coordinatorPubKey, coordinators) {
            // The fallback flow holds a default State. It is remembered under the same keys, so it
            // is not rebuilt on every recomposition while the runtime still lacks a flow.
            runtime.health(coordinatorPubKey) ?: MutableStateFlow(CoordinatorHealth.State())
        }
    // Collecting the chosen flow makes callers recompose each time that coordinator's state
    // changes.
    return stateFlow.collectAsStateWithLifecycle().value
}

@Composable
private fun CordnGroupListMenu(nav: INav) {
    // The menu's open state lives here and is not saved, so the menu starts closed each time this
    // enters composition.
    var expanded by remember { mutableStateOf(false) }

    // The button only opens the menu; each item below closes it again before it navigates.
    IconButton(onClick = { expanded = true }) {
        Icon(
            symbol = MaterialSymbols.MoreVert,
            contentDescription = stringRes(Res.string.accessibility_more_options),
        )
    }

    // Tapping outside or pressing back closes the menu without navigating.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = { expanded = false },
    ) {
        CordnGroupListMenuItem(
            label = Res.string.cordn_create_action,
            symbol = MaterialSymbols.Add,
            onClick =
                remember(nav) {
                    {
                        // The lambda is remembered only per nav, but it writes through the
                        // delegated state object. So setting expanded still closes the menu after
                        // any recomposition.
                        expanded = false
                        nav.nav(Route.CordnCreateGroup)
                    }
                },
        )
        CordnGroupListMenuItem(
            label = Res.string.cordn_groups_menu_invitations,
            symbol = MaterialSymbols.MoveToInbox,
            onClick =
                remember(nav) {
                    {
                        expanded = false
                        nav.nav(Route.CordnInvitations)
                    }
                },
        )
        CordnGroupListMenuItem(
            label = Res.string.cordn_hub_link,
            symbol = MaterialSymbols.Link,
            onClick =
                remember(nav) {
                    {
                        expanded = false
                        // Unlike the other items, this route is built on each click from its
                        // default arguments.
                        nav.nav(Route.CordnLink())
                    }
                },
        )
        CordnGroupListMenuItem(
            label = Res.string.cordn_groups_manage,
            symbol = MaterialSymbols.Dns,
            onClick =
                remember(nav) {
                    {
                        expanded = false
                        // All four items follow the same pattern: close the menu, then push the
                        // route with nav.nav, not the bottom-bar navigation.
                        nav.nav(Route.CordnCoordinators)
                    }
                },
        )
    }
}

@Composable
private fun CordnGroupListMenuItem(
    label: org.jetbrains.compose.resources.StringResource,
    symbol: com.bririria.amethyst.commons.icons.symbols.MaterialSymbol,
    onClick: () -> Unit,
) {
    // The icon's description is null because the item's text already names the action for
    // accessibility.
    DropdownMenuItem(
        text = { Text(stringRes(label)) },
        onClick = onClick,
        leadingIcon = { Icon(symbol = symbol, contentDescription = null) },
    )
}
