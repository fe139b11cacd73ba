package com.bririria.amethyst.commons.ui.screen.loggedIn.napplets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.note.UserPicture
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip5dNapplets.NappletManifest
import com.bririria.quartz.nip5dNapplets.named.NamedNappletEvent

/** How the platform opens a napplet's manifest; null where no napplet host runs (then a row opens the manifest's note). */
val LocalNappletOpener = compositionLocalOf<((NappletManifest) -> Unit)?> { null }

@Composable
fun NappletsTopBar(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    TopBarWithBackButton("Napplets", nav)
}

/** One napplet: its author's picture, title and description; a click opens it. */
@Composable
fun NappletsScreenItem(
    note: Note,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    val manifest = note.event as? NappletManifest ?: return
    val opener = LocalNappletOpener.current
    val title = manifest.title().ifBlank { (manifest as? NamedNappletEvent)?.identifier().orEmpty().ifBlank { "Napplet" } }
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("napplet_row")
            .clickable { if (opener != null) opener(manifest) else nav.nav(Route.Note(note.idHex)) }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserPicture(note.event?.pubKey ?: "", 40.dp, accountViewModel = accountViewModel, nav = nav)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val by = note.event?.pubKey?.let { LocalCache.getUserIfExists(it)?.toBestDisplayName() }
            manifest.description()?.let { Text(it, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium) }
            by?.let { Text("by $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
    HorizontalDivider()
}
