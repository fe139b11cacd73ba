package com.bririria.amethyst.commons.ui.note.types.trust

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.chips_n_more
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.ui.note.UsernameDisplay
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** A small rounded chip on a tonal background; [muted] ones are quieter. */
@Composable
fun TonalChip(
    text: String,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    Text(
        text = text,
        modifier =
            modifier
                .clip(RoundedCornerShape(50))
                .background(if (muted) scheme.surfaceVariant else scheme.secondaryContainer)
                .padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (muted) scheme.onSurfaceVariant else scheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}

/** The first [max] of [items] through [chip], then one "+N more" chip for the rest. */
@Composable
fun <T> CappedChips(
    items: List<T>,
    max: Int,
    chip: @Composable (T) -> Unit,
) {
    items.take(max).forEach { chip(it) }
    val hidden = items.size - max
    if (hidden > 0) TonalChip(pluralStringRes(Res.plurals.chips_n_more, hidden, hidden), muted = true)
}

/** A [title] label, then the user's picture and name, which open their profile. */
@Composable
fun LabeledInlineUser(
    title: String,
    pubkeyHex: String,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
        UserPicture(pubkeyHex, 20.dp, accountViewModel = accountViewModel, nav = nav)
        UsernameDisplay(
            LocalCache.getOrCreateUser(pubkeyHex),
            Modifier.clickable { nav.nav(Route.Profile(pubkeyHex)) },
            accountViewModel = accountViewModel,
        )
    }
}

/** A small section heading inside a card. */
@Composable
fun TrustSectionLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
}
