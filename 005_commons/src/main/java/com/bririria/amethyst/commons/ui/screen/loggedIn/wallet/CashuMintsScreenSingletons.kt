/*
 * Holds the Cashu mints screen's icons and labels as top-level composable lambdas, so each slot
 * gets the same lambda instance on every recomposition. Each lambda reads its localized string and
 * theme color only when it runs.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.back
import com.bririria.amethyst.commons.resources.cashu_add_mint
import com.bririria.amethyst.commons.resources.cashu_mint_url
import com.bririria.amethyst.commons.resources.cashu_remove_mint
import com.bririria.amethyst.commons.ui.stringRes

val backIcon: @Composable () -> Unit = {
    Icon(
        MaterialSymbols.AutoMirrored.arrowBack,
        stringRes(Res.string.back),
    )
}

/**
 * Uses the theme error color at the same 18 dp as addMintButtonIcon.
 */
val removeMintIcon: @Composable () -> Unit = {
    Icon(
        MaterialSymbols.delete,
        stringRes(Res.string.cashu_remove_mint),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

val mintUrlLabel: @Composable () -> Unit = {
    Text(stringRes(Res.string.cashu_mint_url))
}

/**
 * Fixed, unlocalized placeholder, cut to one line with an ellipsis when space runs short.
 */
val exampleMintUrlText: @Composable () -> Unit = {
    Text(
        "https://mint.example.com",
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * The RowScope receiver lets it fill slots typed as row-scoped content, such as a button's
 * content.
 */
val addMintButtonIcon: @Composable RowScope.() -> Unit = {
    Icon(
        MaterialSymbols.add,
        stringRes(Res.string.cashu_add_mint),
        modifier = Modifier.size(18.dp),
    )
}

/**
 * Same symbol and description as addMintButtonIcon, but 20 dp and tinted primary, with no RowScope
 * receiver.
 */
val addMintIcon: @Composable () -> Unit = {
    Icon(
        MaterialSymbols.add,
        stringRes(Res.string.cashu_add_mint),
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}
