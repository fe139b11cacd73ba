/*
 * Shows one contact's picture and name above a row that creates a new follow set seeded with that
 * contact, followed by every writable follow set with a toggle that adds or removes the contact.
 * The set list is rebuilt from drss whenever its version or write-list state flow emits. All
 * writes are launched on the view model scope with Dispatchers.IO and wrapped in
 * reportSignerErrors, so composition never waits on signing or publishing.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.drss_follow_into_title
import com.bririria.amethyst.commons.resources.drss_lists_empty_sets
import com.bririria.amethyst.commons.resources.drss_new_list_placeholder
import com.bririria.amethyst.commons.resources.drss_no_write_list
import com.bririria.amethyst.commons.ui.note.LoadUser
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.note.UsernameDisplay
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip51Lists.followSet.FollowSetEvent
import com.bririria.quartz.nip51Lists.muteList.tags.UserTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FollowInto: select which writable follow sets a contact should be added to or removed
 * from, plus create a new list containing them. Each set row also shows its folder.
 */
@Composable
fun DrssFollowIntoScreen(
    pubKeyHex: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val account = accountViewModel.account
    val drss = account.drss
    val version by drss.version.collectAsStateWithLifecycle()
    val writeList by drss.writeList.collectAsStateWithLifecycle()
    // Keying remember on both version and writeList makes writableSets run again after any follow,
    // unfollow or write-list change; without these keys the rows would keep showing the old sets.
    val sets = remember(version, writeList) { drss.writableSets(FollowSetEvent.KIND) }

    DrssScreenFrame(stringRes(Res.string.drss_follow_into_title), nav) {
        // When LoadUser yields null, the frame shows only its title, with no contact header,
        // create row or sets.
        LoadUser(pubKeyHex) { user ->
            if (user == null) return@LoadUser
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                UserPicture(user.pubkeyHex, size = 40.dp, accountViewModel = accountViewModel, nav = nav)
                UsernameDisplay(user, fontWeight = FontWeight.Bold, accountViewModel = accountViewModel)
            }
            HorizontalDivider()

            DrssCreateRow(
                placeholder = stringRes(Res.string.drss_new_list_placeholder),
                onCreate = { title ->
                    accountViewModel.viewModelScope.launch(Dispatchers.IO) {
                        accountViewModel.reportSignerErrors {
                            // The new set starts with exactly one public member: this contact's
                            // key plus the relay hint from bestRelayHint.
                            drss.newFollowSet(title, listOf(UserTag(user.pubkeyHex, user.bestRelayHint())), account)
                        }
                    }
                },
            )
            // This is only a hint: the create row and the toggles below still render when
            // writeList is null.
            if (writeList == null) {
                DrssHint(stringRes(Res.string.drss_no_write_list))
            }
            HorizontalDivider()

            if (sets.isEmpty()) {
                DrssHint(stringRes(Res.string.drss_lists_empty_sets))
            } else {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Rows are keyed by the set's address value, so each row keeps its state when
                    // sets are added or reordered. Membership counts only public UserTag entries
                    // whose pubKey matches, and a note that is not a FollowSetEvent reads as not
                    // in the list.
                    items(sets, key = { it.note.address.toValue() }) { set ->
                        DrssToggleRow(
                            note = set.note,
                            folder = set.folder,
                            isInList = { event ->
                                (event as? FollowSetEvent)?.publicMembers()
                                    ?.any { it is UserTag && it.pubKey == user.pubkeyHex } == true
                            },
                            onToggle = { isIn ->
                                accountViewModel.viewModelScope.launch(Dispatchers.IO) {
                                    accountViewModel.reportSignerErrors {
                                        // isIn is the current membership shown by the row, so the
                                        // call goes the other way: a contact already in the set is
                                        // removed, and one not in it is added.
                                        if (isIn) {
                                            drss.unfollowFrom(set.note.address, user, account)
                                        } else {
                                            drss.followInto(set.note.address, user, account)
                                        }
                                    }
                                }
                            },
                            accountViewModel = accountViewModel,
                        )
                    }
                }
            }
        }
    }
}
