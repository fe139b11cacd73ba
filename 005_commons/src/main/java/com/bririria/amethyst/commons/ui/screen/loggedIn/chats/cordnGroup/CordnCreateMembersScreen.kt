/*
 * Renders the people step of group creation, where typing in a search field fills a suggestion
 * list and picking a user adds their hex key to the shared draft roster. The roster is then listed
 * below the creator's own row. Two values are derived per render from the coordinator runtime. One
 * is a per-coordinator coverage map for the current roster, which drives each member's reach
 * label. The other is a set of identities holding a KeyPackage, which marks suggestions with a key
 * icon. All edits go to the window-scoped draft, so popping back lets the earlier step read the
 * same object.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.cordn.CordnCoverage
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.resources.*
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.components.rememberWindowViewModel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.note.creators.userSuggestions.ShowUserSuggestionList
import com.bririria.amethyst.commons.ui.note.creators.userSuggestions.UserSuggestionState
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.types.observeUserNameByHex
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.suggestionListDefaultHeightChat
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.amethyst.commons.viewmodels.CordnGroupDraft

/**
 * Cordn group creation: people. Add members by search, pick co-admins for a governed group, and
 * see, per member, how many of the known coordinators can reach them. Edits the [CordnGroupDraft]
 * shared by the creation steps.
 */
@Composable
fun CordnCreateMembersScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The runtime may be null; it is checked inside the Scaffold content so the top bar still
    // shows either way.
    val runtime = accountViewModel.account.cordnRuntime
    val draft = rememberCordnGroupDraft(accountViewModel)

    Scaffold(
        topBar = { TopBarWithBackButton(stringRes(Res.string.cordn_create_step_people), nav) },
    ) { padding ->
        if (runtime == null) {
            EmptyState(
                stringRes(Res.string.cordn_group_unavailable),
                Modifier.padding(padding),
                stringRes(Res.string.cordn_group_unavailable_detail),
            )
            // Leaving the content lambda here means none of the state below is remembered or
            // queried while the runtime is missing.
            return@Scaffold
        }
        // The creator's hex key is kept off the roster, because the creator is counted and drawn
        // separately.
        val me = accountViewModel.account.signer.pubKey
        // It is remembered without keys, so one suggestion state lives as long as this content
        // stays composed.
        val userSuggestions = remember { UserSuggestionState(accountViewModel.account, accountViewModel.nip05ClientBuilder()) }
        var search by remember { mutableStateOf("") }
        // The coverage map is keyed by coordinator pubKey and stays empty until its producer has
        // run for the current roster.
        val coverage by rememberCordnCoverage(runtime, draft.roster)
        // The reachable set starts empty, so key icons only appear once the coordinator lookups
        // have finished.
        val reachable by rememberReachableIdentities(runtime)

        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringRes(Res.string.cordn_create_people_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Member search with live name / NIP-05 suggestions.
            OutlinedTextField(
                value = search,
                onValueChange = {
                    search = it
                    // Suggestions are looked up from the whole text once it is longer than 2 characters.
                    if (it.length > 2) userSuggestions.processCurrentWord(it) else userSuggestions.reset()
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringRes(Res.string.cordn_create_search_label)) },
                placeholder = { Text(stringRes(Res.string.cordn_create_search_hint)) },
                singleLine = true,
            )
            // This uses the same threshold of more than 2 characters as onValueChange, so the list
            // shows only when suggestions were requested: "ab" hides it and "abc" shows it.
            if (search.length > 2) {
                ShowUserSuggestionList(
                    userSuggestions,
                    { user ->
                        search = ""
                        userSuggestions.reset()
                        // Clearing the search hides the list on the next recomposition. Picking
                        // the creator's own key changes nothing.
                        if (user.pubkeyHex != me) draft.add(user.pubkeyHex)
                    },
                    accountViewModel,
                    // Standard chat suggestion-list height.
                    suggestionListDefaultHeightChat,
                    { Text(stringRes(Res.string.cordn_create_search_hint), style = MaterialTheme.typography.labelSmall) },
                    { user ->
                        // Mark suggestions that have a KeyPackage at a known coordinator.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Membership is tested against the union built by
                            // rememberReachableIdentities, so one coordinator holding a KeyPackage
                            // is enough for the icon.
                            if (user.pubkeyHex in reachable) {
                                Icon(
                                    MaterialSymbols.Key,
                                    stringRes(Res.string.cordn_info_has_key_package),
                                    Modifier.size(16.dp),
                                    MaterialTheme.colorScheme.primary,
                                )
                            }
                            // The trailing button does the same as selecting the suggestion, so
                            // either gesture adds the user.
                            IconButton(onClick = {
                                search = ""
                                userSuggestions.reset()
                                if (user.pubkeyHex != me) draft.add(user.pubkeyHex)
                            }) { Icon(MaterialSymbols.Add, stringRes(Res.string.cordn_create_search_label)) }
                        }
                    },
                )
            }

            HorizontalDivider()

            // Roster.
            val count = draft.roster.size + 1 // + creator
            // The count includes the creator, so a roster of two entries reads as 3 members.
            Text(
                text = pluralStringRes(Res.plurals.cordn_member_count, count, count),
                style = MaterialTheme.typography.titleSmall,
            )

            // The creator is always an admin, so carries no toggle.
            CreatorRow(me, draft.egalitarian, accountViewModel, nav)

            // Each row gets its admin state from coAdmins membership and the same shared coverage
            // map. Toggling and removing act on the draft, and that triggers recomposition.
            for (member in draft.roster) {
                MemberRow(
                    member = member,
                    isAdmin = member in draft.coAdmins,
                    egalitarian = draft.egalitarian,
                    coverage = coverage,
                    onToggleAdmin = { draft.toggleAdmin(member) },
                    onRemove = { draft.remove(member) },
                    accountViewModel = accountViewModel,
                    nav = nav,
                )
            }

            // The creator row is always shown, so this hint is about other members only.
            if (draft.roster.isEmpty()) {
                Text(
                    text = stringRes(Res.string.cordn_create_people_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Done — go back. The draft lives in a window-scoped ViewModel, so the previous step
            // re-renders with what was set.
            Button(onClick = { nav.popBack() }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(stringRes(Res.string.cordn_create_submit))
            }
        }
    }
}

/**
 * Draws the creator with picture, name and a "you" label. In a governed group it shows a fixed
 * admin badge instead of a toggle; in an egalitarian group it shows nothing on the right.
 */
@Composable
private fun CreatorRow(
    me: String,
    egalitarian: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserPicture(me, size = 32.dp, accountViewModel = accountViewModel, nav = nav)
        Column(modifier = Modifier.weight(1f)) {
            Text(observeUserNameByHex(me, accountViewModel), style = MaterialTheme.typography.bodyMedium)
            Text(
                stringRes(Res.string.cordn_create_you),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The creator is always an admin; govern mode shows the badge, not a toggle.
        if (!egalitarian) {
            Text(
                stringRes(Res.string.cordn_create_admin),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Draws one roster member with a reach label computed from the coverage map, an admin toggle in
 * governed groups, and a remove button.
 */
@Composable
private fun MemberRow(
    member: String,
    isAdmin: Boolean,
    egalitarian: Boolean,
    coverage: Map<String, CordnCoverage>,
    onToggleAdmin: () -> Unit,
    onRemove: () -> Unit,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // How many coordinators answered, and how many of those reach this member: unknown until one
    // answers, then reachable by some, or by none.
    val answered = coverage.values.count { it.answered }
    // Only coordinators that answered are counted. For example, with 3 known coordinators, 2
    // answered and 1 listing this member, answered is 2 and reaching is 1.
    val reaching = coverage.values.count { it.answered && member in it.reachable }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserPicture(member, size = 32.dp, accountViewModel = accountViewModel, nav = nav)
        Column(modifier = Modifier.weight(1f)) {
            Text(observeUserNameByHex(member, accountViewModel), style = MaterialTheme.typography.bodyMedium)
            val whoLabel =
                when {
                    // With no answers yet, nothing is known about reach, whatever the number of
                    // coordinators.
                    answered == 0 -> stringRes(Res.string.cordn_create_reach_unknown)
                    // This gives the example above the plural label for 1 reaching coordinator.
                    reaching > 0 -> pluralStringRes(Res.plurals.cordn_create_reach_count, reaching, reaching)
                    else -> stringRes(Res.string.cordn_create_reach_none)
                }
            Text(
                whoLabel,
                color =
                    when {
                        // The error colour is kept for the case where answers exist but none reach
                        // the member. This is the same case as the "none" label.
                        answered > 0 && reaching == 0 -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // In egalitarian mode no admin control is drawn, so coAdmins cannot be changed from this
        // screen.
        if (!egalitarian) {
            TextButton(onClick = onToggleAdmin) {
                Text(
                    stringRes(Res.string.cordn_create_admin),
                    color = if (isAdmin) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // Removal goes straight to the draft with no confirmation.
        IconButton(onClick = onRemove) { Icon(MaterialSymbols.Close, stringRes(Res.string.cordn_create_remove)) }
    }
}

/** One draft per account, shared across the creation steps. */
@Composable
fun rememberCordnGroupDraft(accountViewModel: AccountViewModel): CordnGroupDraft {
    // Keying by the signer's pubkey gives each account its own draft. Steps opened in the same
    // window for the same account share one instance.
    val key = "CordnGroupDraft-${accountViewModel.account.signer.pubKey}"
    return rememberWindowViewModel(key) { CordnGroupDraft() }
}

/**
 * Coverage of [roster] by each of the known [CordnRuntime.coordinators], re-queried when the
 * coordinators or the roster change. Empty for an empty roster.
 */
@Composable
fun rememberCordnCoverage(
    runtime: CordnRuntime,
    roster: List<String>,
): State<Map<String, CordnCoverage>> {
    // The coordinator list is collected with lifecycle awareness, so a new emission changes the
    // produceState keys below.
    val known by runtime.coordinators.collectAsStateWithLifecycle()
    // A change in runtime, coordinator list or roster (by equality) restarts the producer and
    // replaces the previous map.
    return produceState(initialValue = emptyMap<String, CordnCoverage>(), runtime, known, roster) {
        // An empty roster skips querying entirely and clears any map left from an earlier roster.
        if (roster.isEmpty()) {
            value = emptyMap()
            return@produceState
        }
        // Converting to a set drops duplicate keys before they are passed to each coordinator
        // query.
        val members = roster.toSet()
        // Coordinators are queried one after another inside the producer. The map is published
        // only after all calls return, and if pubKeys repeat, associate keeps the last one.
        value = known.associate { coordinator -> coordinator.pubKey to runtime.coverage(coordinator.pubKey, members) }
    }
}

/** Identities with a KeyPackage at any known coordinator. */
@Composable
fun rememberReachableIdentities(runtime: CordnRuntime): State<Set<String>> {
    // As in rememberCordnCoverage, a new coordinator list restarts the lookup.
    val known by runtime.coordinators.collectAsStateWithLifecycle()
    return produceState(initialValue = emptySet<String>(), runtime, known) {
        // A null answer from a coordinator counts as empty, and the results from all coordinators
        // are merged into one deduplicated set.
        value = known.flatMap { runtime.identitiesWithKeyPackages(it.pubKey).orEmpty() }.toSet()
    }
}
