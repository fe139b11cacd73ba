package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.buzz.apPersonas.PersonaEvent
import com.bririria.quartz.nip01Core.relay.filters.Filter

/**
 * The work board of a Buzz workspace, opened from its menu: the account's agent personas (kind
 * 30175) with "New persona"; a persona opens [AgentPersonaEditScreen] in the board's place, and
 * [onClose] goes back to the workspace.
 */
@Composable
fun AgentWorkBoardScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
    onClose: () -> Unit,
) {
    val me = accountViewModel.account.pubKey
    // null: the board; "": a new persona; else the slug edited.
    var editing by remember { mutableStateOf<String?>(null) }
    val personas by remember(me) { LocalCache.observeEvents<PersonaEvent>(Filter(kinds = listOf(PersonaEvent.KIND), authors = listOf(me))) }.collectAsStateWithLifecycle(emptyList())
    editing?.let { slug ->
        val editorNav = remember(nav) { object : INav by nav { override fun popBack() { editing = null } } }
        return AgentPersonaEditScreen(slug.ifEmpty { null }, accountViewModel, editorNav)
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onClose) { Text("Back to groups") }
            Text("Work board", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Button(onClick = { editing = "" }) { Text("New persona") }
        }
        LazyColumn(Modifier.weight(1f)) {
            if (personas.isEmpty()) item { Text("No personas yet.", Modifier.padding(16.dp)) }
            items(personas, key = { it.id }) { persona ->
                Column(Modifier.fillMaxWidth().clickable { editing = persona.slug() }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text(persona.personaOrNull()?.displayName ?: persona.slug(), style = MaterialTheme.typography.bodyLarge)
                    Text(listOfNotNull(persona.slug(), persona.personaOrNull()?.model, if (persona.isShared()) "shared" else null).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
