/*
 * Two stateless pieces are shared by the logged-off screens: a labelled switch row and a notice
 * card. Each one only draws what it is given and reports user input back through callbacks. The
 * caller keeps the switch's value and decides what a banner's action does.
 */
package com.bririria.amethyst.commons.account.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbol

/** A labelled switch on the logged-off screens. */
@Composable
fun LoggedOffSwitchRow(
    symbol: MaterialSymbol,
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon is decorative, because the label beside it already carries the meaning for
        // screen readers.
        Icon(symbol, contentDescription = null)
        // A weight of 1 gives the label all the width left after the icon and the switch, which
        // pushes the switch to the row's end.
        Text(label, modifier = Modifier.weight(1f))
        // The switch holds no state of its own: it shows checked and reports flips, so the caller
        // must store the new value or the switch stays as it was.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A notice on the logged-off screens, with an optional action; [isDanger] draws it in the error colours. */
@Composable
fun LoggedOffBanner(
    symbol: MaterialSymbol,
    message: String,
    isDanger: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Each container colour is paired with its matching content colour; the Icon and Text inside
    // take the card's content colour, so they stay legible on either background.
    val colors =
        if (isDanger) {
            CardDefaults.cardColors(MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer)
        } else {
            CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
        }
    Card(colors = colors, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(symbol, contentDescription = null)
            Text(message, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // The action button is drawn only when both a label and a handler are given; if either
            // is missing, the banner has no button.
            if (actionLabel != null && onAction != null) TextButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}
