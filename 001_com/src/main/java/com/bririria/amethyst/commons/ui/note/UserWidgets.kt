/*
 * These are composables that load cache objects for a key and then draw user pictures and names.
 * The LoadUser, LoadAddressableNote and WatchAuthor helpers look up the cache at once and finish
 * loading in the background. The widgets use them and observe name or picture changes through
 * AccountViewModel. This file also builds the localized time-ago labels.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.routes.routeFor
import com.bririria.amethyst.commons.relayClient.user.observeUserName
import com.bririria.amethyst.commons.relayClient.user.observeUserPicture
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.now
import com.bririria.amethyst.commons.resources.time_ago_days
import com.bririria.amethyst.commons.resources.time_ago_hours
import com.bririria.amethyst.commons.resources.time_ago_minutes
import com.bririria.amethyst.commons.ui.components.RobohashFallbackAsyncImage
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows [content] with the cache's user of [pubKeyHex]; null only for a key that is not 64 hex digits. */
@Composable
fun LoadUser(
    pubKeyHex: HexKey,
    content: @Composable (User?) -> Unit,
) {
    // The initial value is a synchronous cache lookup, so a cached user appears on the first
    // frame. The producer restarts whenever pubKeyHex changes.
    val user by produceState(LocalCache.getUserIfExists(pubKeyHex), pubKeyHex) {
        // Set for the current key each time: the state keeps the previous key's user when the key changes.
        value = LocalCache.getUserIfExists(pubKeyHex) ?: if (isHexKey(pubKeyHex)) withContext(Dispatchers.Default) { LocalCache.getOrCreateUser(pubKeyHex) } else null
    }
    // Keys that fail isHexKey never create a user, so content receives null for them.
    content(user)
}

/** Shows [content] with the cache's addressable note of [address]. */
@Composable
fun LoadAddressableNote(
    address: Address,
    content: @Composable (AddressableNote?) -> Unit,
) {
    // Here there is no validity check, unlike LoadUser. Any address is created off the main thread
    // if it is missing.
    val note by produceState(LocalCache.getAddressableNoteIfExists(address), address) {
        value = LocalCache.getAddressableNoteIfExists(address) ?: withContext(Dispatchers.Default) { LocalCache.getOrCreateAddressableNote(address) }
    }
    content(note)
}

/** Shows [content] with [note]'s author once it is known. */
@Composable
fun WatchAuthor(
    note: Note,
    accountViewModel: AccountViewModel,
    content: @Composable (User) -> Unit,
) {
    // The state is keyed on the note, so collection restarts for a new note. It keeps running for
    // as long as the caller is in composition.
    val author by produceState(note.author, note) {
        // Each metadata emission reads the author again, so a note loaded later fills in its
        // author.
        note.flow().metadata.stateFlow.collect { value = it.note.author }
    }
    // Nothing is drawn while the author is unknown.
    author?.let { content(it) }
}

/** The round profile picture of the user [userHex]; tapping it opens their profile. */
@Composable
fun UserPicture(
    userHex: HexKey,
    size: Dp,
    modifier: Modifier = Modifier,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    LoadUser(userHex) { user ->
        if (user == null) {
            // An invalid key gets a plain robohash with no click handler.
            RobohashFallbackAsyncImage(userHex, null, null, modifier.size(size).clip(CircleShape))
        } else {
            // Only a resolved user makes the picture tappable. The tap navigates to that user's
            // route.
            BaseUserPicture(user, size, accountViewModel, modifier.clickable { nav.nav(routeFor(user)) })
        }
    }
}

/** The round profile picture of [user], following their profile as it changes. */
@Composable
fun BaseUserPicture(
    user: User,
    size: Dp,
    accountViewModel: AccountViewModel,
    modifier: Modifier = Modifier,
) {
    val picture by observeUserPicture(user, accountViewModel)
    RobohashFallbackAsyncImage(
        robot = user.pubkeyHex,
        model = picture,
        contentDescription = user.toBestDisplayName(),
        modifier = modifier.size(size).clip(CircleShape),
        loadProfilePicture = accountViewModel.settings.showImages(),
    )
}

/** [user]'s best display name on one line. */
@Composable
fun UsernameDisplay(
    user: User,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = FontWeight.Bold,
    textColor: Color = Color.Unspecified,
    accountViewModel: AccountViewModel,
) {
    val name by observeUserName(user, accountViewModel)
    // Long names are kept to one line and cut off with an ellipsis.
    Text(name, modifier = modifier, fontWeight = fontWeight, color = textColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** The name of [note]'s author, once the note is loaded. */
@Composable
fun NoteUsernameDisplay(
    note: Note,
    modifier: Modifier = Modifier,
    textColor: Color = LocalContentColor.current,
    accountViewModel: AccountViewModel,
) {
    WatchAuthor(note, accountViewModel) { author ->
        UsernameDisplay(author, modifier, textColor = textColor, accountViewModel = accountViewModel)
    }
}

/** The words of time-ago labels in the user's language. */
@Composable
fun rememberTimeAgoLabels(): TimeAgoLabels {
    val now = stringRes(Res.string.now)
    val minutes = stringRes(Res.string.time_ago_minutes)
    val hours = stringRes(Res.string.time_ago_hours)
    val days = stringRes(Res.string.time_ago_days)
    // The result is keyed on the four strings, so the same instance is kept unless a translated
    // word changes.
    return remember(now, minutes, hours, days) { TimeAgoLabels(now, minutes, hours, days) }
}

/**
 * Only lowercase hex digits are accepted. A key with uppercase letters fails this check.
 */
private fun isHexKey(key: String) = key.length == 64 && key.all { it in '0'..'9' || it in 'a'..'f' }
