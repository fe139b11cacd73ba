package com.bririria.amethyst.commons.ui.note.creators.userSuggestions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** The suggested users of [state], laid out by [modifier] (e.g. a height limit); [empty] shows while there are none, [trailing] ends each row. */
@Composable
fun ShowUserSuggestionList(
    state: UserSuggestionState,
    onSelect: (User) -> Unit,
    accountViewModel: AccountViewModel,
    modifier: Modifier,
    empty: @Composable () -> Unit = {},
    trailing: @Composable (User) -> Unit = {},
) {
    val users by state.results.collectAsStateWithLifecycle()
    if (users.isEmpty()) return empty()
    LazyColumn(modifier = modifier.fillMaxWidth()) {
        items(users, key = { it.pubkeyHex }) { user ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onSelect(user) }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                UserPicture(user.pubkeyHex, 28.dp, accountViewModel = accountViewModel, nav = EmptyNav())
                Text(observeUserName(user, accountViewModel).value, modifier = Modifier.weight(1f))
                trailing(user)
            }
        }
    }
}
