package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.cordn.CordnGroupCreation
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.screen.loggedIn.chats.feed.types.observeUserNameByHex
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn.CordnStepNav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.launch

/**
 * Creating a Cordn group ([Route.CordnCreateGroup]): its name and description, admin mode, the
 * coordinator (the user's pick, else the one that reaches most of the people), the people step
 * ([CordnCreateMembersScreen], shown in place), then create: the chat opens, or the people who could
 * not be added are listed.
 */
@Composable
fun CordnCreateGroupScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val runtime = accountViewModel.account.cordnRuntime
    var people by remember { mutableStateOf(false) }
    if (people) {
        CordnCreateMembersScreen(accountViewModel, remember(nav) { CordnStepNav(nav) { people = false } })
        return
    }
    val draft = rememberCordnGroupDraft(accountViewModel)
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton("New group", nav)
        if (runtime == null) {
            EmptyState("Cordn groups need a key that can sign")
            return
        }
        val scope = rememberCoroutineScope()
        val known by runtime.coordinators.collectAsStateWithLifecycle()
        val coverage = rememberCordnCoverage(runtime, draft.roster)
        val creation = remember { mutableStateOf<CordnGroupCreation?>(null) }
        val error = remember { mutableStateOf<String?>(null) }
        val busy = remember { mutableStateOf(false) }
        val discovering = remember { mutableStateOf(false) }
        val choices = (known + draft.discovered?.offers.orEmpty().map { it.toConfig() }).distinctBy { it.pubKey }
        LaunchedEffect(choices) { clearStaleSelection(draft, choices) }
        LaunchedEffect(coverage.value) { selectMostReachableCoordinator(draft, coverage) }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(draft.name, { draft.name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            OutlinedTextField(draft.description, { draft.description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(draft.egalitarian, { draft.egalitarian = it })
                Text("Every member is an admin")
            }
            Text("People: " + if (draft.roster.isEmpty()) "only you" else draft.roster.size.toString() + " besides you", style = MaterialTheme.typography.titleSmall)
            draft.roster.forEach { Text("• " + observeUserNameByHex(it, accountViewModel), style = MaterialTheme.typography.bodySmall) }
            OutlinedButton(onClick = { people = true }) { Text("Choose people") }

            Text("Coordinator", style = MaterialTheme.typography.titleSmall)
            if (choices.isEmpty()) Text("Add a coordinator first (menu → Coordinators), or look for some on your relays.", style = MaterialTheme.typography.bodySmall)
            choices.forEach { config ->
                val reach = coverage.value[config.pubKey]
                Row(
                    Modifier.fillMaxWidth().selectable(draft.selected == config.pubKey) {
                        draft.selected = config.pubKey
                        draft.userPicked = true
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(draft.selected == config.pubKey, null)
                    Text((config.label ?: config.pubKey.take(12) + "…") + (reach?.takeIf { it.answered }?.let { " · reaches ${it.reachable.size} of ${draft.roster.size}" } ?: ""))
                }
            }
            OutlinedButton(enabled = !discovering.value, onClick = {
                discovering.value = true
                scope.launch { discoverCoordinators(draft, runtime, accountViewModel, "Could not look for coordinators", error, discovering) }
            }) { Text(if (discovering.value) "Looking…" else "Look for coordinators on my relays") }

            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            creation.value?.let { result ->
                Text("The group was made, but these people could not be added:", style = MaterialTheme.typography.titleSmall)
                result.failed.forEach { (who, why) -> Text("• " + observeUserNameByHex(who, accountViewModel) + ": " + why, style = MaterialTheme.typography.bodySmall) }
                draft.roster.filter { it !in result.failed && coverage.value[draft.selected]?.answered == true && it !in coverage.value[draft.selected]!!.reachable }.forEach {
                    Text("• " + observeUserNameByHex(it, accountViewModel) + ": no key package at this coordinator", style = MaterialTheme.typography.bodySmall)
                }
                Button(onClick = { nav.nav(Route.CordnGroupChat(draft.selected ?: "", result.gid)) }) { Text("Open the group") }
            }
            val target = choices.firstOrNull { it.pubKey == draft.selected }
            Button(
                enabled = target != null && draft.name.isNotBlank() && !busy.value,
                onClick = {
                    val picked = target ?: return@Button
                    busy.value = true
                    error.value = null
                    scope.launch { createGroupAndInvite(coverage.value[picked.pubKey], draft, runtime, picked, accountViewModel.account.pubKey, nav, "Could not create the group", creation, error, busy) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy.value) "Creating…" else "Create group") }
        }
    }
}
