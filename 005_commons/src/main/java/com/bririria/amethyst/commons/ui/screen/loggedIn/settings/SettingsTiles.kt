/*
 * Building blocks for settings screens: a titled section that can collapse, a divider, a switch
 * tile, and a tile with its control below. Both tiles draw their icon, title and subtitle through
 * TileText, so they line up the same way. The switch tile takes string resources and resolves
 * them, while the block tile takes ready strings.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol
import com.bririria.amethyst.commons.ui.theme.DividerThickness
import com.bririria.amethyst.commons.ui.theme.grayText
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * A titled group of settings. A [collapsible] section shows a +/− button beside its title that
 * hides and shows the [content]; it starts open.
 */
@Composable
fun SettingsSection(
    title: StringResource,
    collapsible: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed by the title's resource key so each section keeps its own open state. rememberSaveable
    // keeps that state across recreation, and every section starts open.
    var expanded by rememberSaveable(title.key) { mutableStateOf(true) }
    Column(Modifier.fillMaxWidth()) {
        // Only a collapsible section's header responds to clicks, and a click anywhere on the row
        // toggles it, not just on the icon.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .then(if (collapsible) Modifier.clickable { expanded = !expanded } else Modifier)
                    .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(title),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f),
            )
            // A section that can't collapse shows no icon.
            if (collapsible) {
                if (expanded) {
                    ComposableSingletonsSettingsSectionCard.removeIcon()
                } else {
                    ComposableSingletonsSettingsSectionCard.addIcon()
                }
            }
        }
        // A section that can't collapse is always shown, whatever expanded holds.
        AnimatedVisibility(visible = expanded || !collapsible) {
            Column(content = content)
        }
    }
}

/** The line between two tiles of a [SettingsSection]. */
@Composable
fun SettingsDivider() {
    HorizontalDivider(thickness = DividerThickness, modifier = Modifier.padding(vertical = 4.dp))
}

/** A setting that is on or off: [leadingIcon], [title], an optional [subtitle] and a switch. */
@Composable
fun SettingsSwitchTile(
    leadingIcon: MaterialSymbol,
    title: StringResource,
    subtitle: StringResource? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // A click anywhere on the row flips the setting through the same callback as the switch. The
    // caller holds checked and must update it.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable { onCheckedChange(!checked) }
                .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The subtitle is resolved only when given. Weight 1 pushes the switch to the end of the
        // row.
        TileText(leadingIcon, stringResource(title), subtitle?.let { stringResource(it) }, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A setting whose control, [content], sits below its [leadingIcon], [title] and [subtitle]. */
@Composable
fun SettingsBlockTile(
    leadingIcon: MaterialSymbol,
    title: String,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // The text spans the full width because the control sits below it, not beside it.
        TileText(leadingIcon, title, subtitle, Modifier.fillMaxWidth())
        Spacer(Modifier.size(8.dp))
        content()
    }
}

/**
 * Icon, title and optional subtitle shared by both tiles: a 24dp icon, a 16dp gap, then the title
 * in bodyLarge over a gray bodySmall subtitle. The icon has a null content description, so only
 * the text is read out.
 */
@Composable
private fun TileText(
    leadingIcon: MaterialSymbol,
    title: String,
    subtitle: String?,
    modifier: Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(16.dp))
        Column {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // With no subtitle only the title is drawn, so the tile is shorter.
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.grayText)
            }
        }
    }
}
