package com.bririria.amethyst.commons.ui.screen.loggedIn.interestSets.display

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.nip51Lists.interestSets.InterestSet
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip51Lists.interestSet.InterestSetEvent

/**
 * An interest set (kind 30015) of the account: a field that adds a hashtag, the set's hashtags
 * (each removable), then the hashtags of the account's other interest sets, each addable.
 */
@Composable
fun InterestSetScreen(
    address: Address,
    otherHashtags: List<String>,
    accountViewModel: AccountViewModel,
    onBack: () -> Unit,
) {
    val account = accountViewModel.account
    val note = remember(address) { account.cache.getOrCreateAddressableNote(address) }
    val state by note.flow().metadata.stateFlow.collectAsState()
    var set by remember { mutableStateOf<InterestSet?>(null) }
    LaunchedEffect(state) { set = (state.note.event as? InterestSetEvent)?.let { InterestSet.of(it, account.signer) } }
    val current = set ?: return
    val selected = current.hashtags
    val unselected = otherHashtags.filter { it !in selected }.distinct()
    var input by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ Lists") }
            Text(current.title, style = MaterialTheme.typography.titleLarge)
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input, { input = it }, Modifier.weight(1f).testTag("hashtag_field"), placeholder = ComposableSingletonsInterestSetScreen.addHashtagPlaceholder, singleLine = true)
            IconButton(enabled = input.isNotBlank(), onClick = {
                accountViewModel.interestSetBuilder.addInterest(current, input.trim())
                input = ""
            }, content = ComposableSingletonsInterestSetScreen.addHashtagIcon)
        }
        LazyColumn {
            items(selected.size, { "in-${selected[it]}" }, ItemContentTypeLookup(NullContentType, selected), SelectedTagItem(selected, accountViewModel, current).content)
            items(unselected.size, { "out-${unselected[it]}" }, ItemContentTypeLookup(NullContentType, unselected), UnselectedTagItem(unselected, accountViewModel, current).content)
        }
    }
}
