package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepositories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.nip34Git.create.NewGitRepositoryViewModel
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * The *New repository* form: name, identifier (flagged when one of the account's repositories has
 * it), description, topics, grasp servers, clone and web URLs, relays and earliest commit; "Create"
 * publishes the announcement (kind 30617) and hands its route to [onCreated].
 */
@Composable
fun NewGitRepositoryScreen(
    model: NewGitRepositoryViewModel,
    accountViewModel: AccountViewModel,
    onCancel: () -> Unit,
    onCreated: (Route.GitRepository) -> Unit,
) {
    LaunchedEffect(model) { model.init(accountViewModel.account) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("New repository", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(model.name, { model.name = it }, Modifier.fillMaxWidth().testTag("git_new_name"), label = { Text("Name") }, singleLine = true)
        OutlinedTextField(
            model.identifier,
            { model.updateIdentifier(it) },
            Modifier.fillMaxWidth().testTag("git_new_identifier"),
            label = { Text("Identifier") },
            isError = model.isIdentifierTaken,
            supportingText = { Text(if (model.isIdentifierTaken) "You already have a repository with this identifier" else model.nostrCloneUrl) },
            singleLine = true,
        )
        OutlinedTextField(model.description, { model.description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            model.topics.forEach { topic -> InputChip(true, { model.removeTopic(topic) }, { Text("#$topic ×") }) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(model.topicDraft, { model.topicDraft = it }, Modifier.weight(1f), label = { Text("Topics") }, singleLine = true)
            OutlinedButton(onClick = { model.commitTopicDraft() }) { Text("Add") }
        }
        Text("Grasp servers", style = MaterialTheme.typography.titleSmall)
        model.graspServers.forEach { choice ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(choice.selected, { model.toggleGraspServer(choice.server) })
                Text(choice.server)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(model.serverDraft, { model.serverDraft = it }, Modifier.weight(1f), label = { Text("Add a grasp server") }, isError = !model.isServerDraftValid, singleLine = true)
            OutlinedButton(onClick = { model.addServerDraft() }) { Text("Add") }
        }
        OutlinedTextField(model.cloneUrls, { model.cloneUrls = it }, Modifier.fillMaxWidth().testTag("git_new_clone"), label = { Text("Clone URLs") })
        OutlinedTextField(model.webUrls, { model.webUrls = it }, Modifier.fillMaxWidth(), label = { Text("Web URLs") })
        OutlinedTextField(
            model.relays,
            { model.relays = it },
            Modifier.fillMaxWidth(),
            label = { Text("Relays") },
            isError = model.invalidRelay != null,
            supportingText = model.invalidRelay?.let { { Text("Not a relay address: $it") } },
        )
        OutlinedTextField(model.earliestCommit, { model.earliestCommit = it }, Modifier.fillMaxWidth(), label = { Text("Earliest unique commit") }, isError = !model.isCommitValid, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCancel) { Text("Cancel") }
            Button(onClick = { model.create(accountViewModel, onCreated) }, enabled = model.canCreate(), modifier = Modifier.testTag("git_new_create")) { Text("Create") }
        }
    }
}
