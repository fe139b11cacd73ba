package com.bririria.amethyst.commons.ui.screen.loggedIn.devtools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.devtools_kind_nip
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.screen.loggedIn.relays.kindName
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.quartz.kinds.KindNames
import com.bririria.quartz.nip01Core.relay.filters.Filter

/**
 * How a kind is used (the screen of `Route.DevToolsKindUsage`, opened from the `KindBrowserScreen`):
 * its number, name and NIP, then the newest events of that kind on the relays, drawn by [column].
 */
@Composable
fun KindUsageScreen(
    kind: Int,
    nav: INav,
    column: @Composable (Filter) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        TopBarWithBackButton("$kind · ${kindName(kind)}", nav)
        KindNames.infoFor(kind)?.nip?.let {
            Text(
                stringRes(Res.string.devtools_kind_nip, it),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        HorizontalDivider()
        column(remember(kind) { Filter(kinds = listOf(kind), limit = 200) })
    }
}
