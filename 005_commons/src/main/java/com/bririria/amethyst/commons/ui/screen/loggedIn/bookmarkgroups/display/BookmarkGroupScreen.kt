package com.bririria.amethyst.commons.ui.screen.loggedIn.bookmarkgroups.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.bookmarkgroups.display.BookmarkGroupViewModel
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.NoteCompose
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip51Lists.bookmarkList.BookmarkItems
import kotlinx.coroutines.launch

/** One bookmark set (kind 30003) of the account: its posts and articles, each movable between public and private, or removable. */
@Composable
fun BookmarkGroupScreen(
    group: String,
    accountViewModel: AccountViewModel,
    nav: INav,
    onBack: () -> Unit,
) {
    val model = remember(group) { BookmarkGroupViewModel(accountViewModel.account, group) }
    val items by model.items.collectAsState(BookmarkItems())
    val scope = rememberCoroutineScope()
    val cache = accountViewModel.account.cache
    val posts = items.privatePosts.map { it to true } + items.publicPosts.map { it to false }
    val articles = items.privateArticles.map { it to true } + items.publicArticles.map { it to false }
    LaunchedEffect(items) {
        posts.forEach { accountViewModel.account.loadIfMissing(cache.getOrCreateNote(it.first)) }
        articles.forEach { accountViewModel.account.loadIfMissing(cache.getOrCreateAddressableNote(it.first)) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp)) {
            TextButton(onClick = onBack) { Text("‹ Bookmarks") }
            Text(model.title(), style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(8.dp))
        }
        LazyColumn {
            items(posts, key = { "e" + it.first }) { (id, isPrivate) ->
                BookmarkGroupItem(cache.getOrCreateNote(id), isPrivate, accountViewModel, nav, { scope.launch { accountViewModel.movePostBookmarkWithSigner(model, id, isPrivate) } }) {
                    scope.launch { accountViewModel.removePostBookmarkWithSigner(model, id, isPrivate) }
                }
            }
            items(articles, key = { "a" + it.first.toValue() }) { (address: Address, isPrivate) ->
                BookmarkGroupItem(cache.getOrCreateAddressableNote(address), isPrivate, accountViewModel, nav, { scope.launch { accountViewModel.moveArticleBookmarkWithSigner(model, address, isPrivate) } }) {
                    scope.launch { accountViewModel.removeArticleBookmarkWithSigner(model, address, isPrivate) }
                }
            }
        }
    }
}

@Composable
private fun BookmarkGroupItem(
    note: Note,
    isPrivate: Boolean,
    accountViewModel: AccountViewModel,
    nav: INav,
    onMove: () -> Unit,
    onRemove: () -> Unit,
) {
    Column {
        NoteCompose(note, accountViewModel, nav)
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (isPrivate) "Private" else "Public", Modifier.padding(top = 12.dp))
            TextButton(onClick = onMove) { Text(if (isPrivate) "Make public" else "Make private") }
            TextButton(onClick = onRemove) { Text("Remove") }
        }
        HorizontalDivider()
    }
}
