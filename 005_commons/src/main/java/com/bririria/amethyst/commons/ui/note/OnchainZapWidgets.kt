package com.bririria.amethyst.commons.ui.note

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.ui.theme.bitcoinOrange
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** Marks a note's on-chain zaps (Bitcoin transactions). */
@Composable
fun OnchainZappedIcon(modifier: Modifier) {
    Icon(MaterialSymbols.CurrencyBitcoin, contentDescription = "Zapped on-chain", modifier = modifier, tint = bitcoinOrange)
}

/** Marks a zap whose transaction is not confirmed yet. */
@Composable
fun PendingClockBadge(modifier: Modifier) {
    Icon(MaterialSymbols.Schedule, contentDescription = "Pending", modifier = modifier.background(MaterialTheme.colorScheme.surface, CircleShape), tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** [amount] over the bottom of a zapper's picture, faded in as it changes. */
@Composable
fun CrossfadeToDisplayAmount(amount: String) {
    Crossfade(amount) { text ->
        Text(
            text,
            modifier = Modifier.background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp)).padding(horizontal = 2.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** [user]'s profile picture as their profile changes, or a plain person when the author is unknown. */
@Composable
fun WatchUserMetadataAndFollowsAndRenderUserProfilePictureOrDefaultAuthor(
    user: User?,
    accountViewModel: AccountViewModel,
) {
    if (user != null) {
        BaseUserPicture(user, 35.dp, accountViewModel)
    } else {
        Icon(MaterialSymbols.Person, contentDescription = "Unknown author", modifier = Modifier.padding(4.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
