/*
 * Building blocks for screens that pick, create and toggle items. DrssScreenFrame supplies a top
 * bar with a back button and a column that callers fill with the other parts. DrssCreateRow keeps
 * its own draft name and hands only trimmed, non-empty names to its caller. DrssToggleRow observes
 * a note's event, and optionally a folder's, and works out its checked state and titles again on
 * each recomposition. DrssHint shows gray helper text with the same padding as the rows.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.recalculateWindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.drss.DrssTree
import com.bririria.amethyst.commons.relayClient.event.observeNoteEvent
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.drss_in_folder
import com.bririria.amethyst.commons.resources.drss_untitled
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.SpellCheckedOutlinedTextField
import com.bririria.amethyst.commons.ui.insets.imePaddingSafe
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.theme.grayText
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event

/** Shared frame: simple title bar with a back button + padded content column. */
@Composable
fun DrssScreenFrame(
    caption: String,
    nav: INav,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the scaffold's top and bottom padding go on the column. consumeWindowInsets(it) marks
    // those insets as used, so window-inset modifiers further down do not add the same space
    // again.
    Scaffold(
        modifier = Modifier.fillMaxSize().recalculateWindowInsets(),
        topBar = { TopBarWithBackButton(caption, nav = nav) },
    ) {
        Column(
            modifier = Modifier.padding(top = it.calculateTopPadding(), bottom = it.calculateBottomPadding()).consumeWindowInsets(it).imePaddingSafe(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Children stack from the top and line up at the start edge, so the column grows only
            // as tall as its content.
            content()
        }
    }
}

/** A text field + create button row. */
@Composable
fun DrssCreateRow(
    placeholder: String,
    onCreate: (String) -> Unit,
) {
    // rememberSaveable keeps a half-typed name across configuration changes. Each DrssCreateRow
    // keeps its own separate draft.
    var newName by rememberSaveable { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        SpellCheckedOutlinedTextField(
            value = newName,
            onValueChange = { newName = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text(placeholder) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // The button is enabled only when the draft has a non-whitespace character. The click
        // handler still trims, so "  Work " reaches onCreate as "Work".
        Button(onClick = {
            val name = newName.trim()
            if (name.isNotEmpty()) {
                onCreate(name)
                // The field is cleared only after onCreate returns, so the next name starts from
                // an empty draft.
                newName = ""
            }
        }, enabled = newName.isNotBlank()) {
            Icon(symbol = MaterialSymbols.Add, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/**
 * A tappable row showing the live title of [note] and, when [folder] is given,
 * the title of that folder. [isInList] decides the checked state from the note's
 * event, and [onToggle] receives the current checked state on tap.
 */
@Composable
fun DrssToggleRow(
    note: AddressableNote,
    folder: AddressableNote?,
    isInList: (Event?) -> Boolean,
    onToggle: (Boolean) -> Unit,
    accountViewModel: AccountViewModel,
) {
    // Reading through the delegate makes this row recompose whenever the note's observed event
    // changes.
    val event by observeNoteEvent<Event>(note, accountViewModel)
    // Recomputed on every new event; isInList must handle null, since the note's event may not be
    // loaded yet.
    val checked = isInList(event)
    // The folder is observed only when one is given. A null folder leaves folderEvent null, so no
    // folder line is shown.
    val folderEvent = folder?.let { observeNoteEvent<Event>(it, accountViewModel).value }
    // If the folder's event has no title, this is null and the folder line is skipped.
    val folderName = folderEvent?.let(DrssTree::titleOf)
    Row(
        Modifier.fillMaxWidth().clickable { onToggle(checked) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A check-circle marks a checked row and a plus sign marks an unchecked one, both in the
        // primary color.
        val symbol = if (checked) MaterialSymbols.CheckCircle else MaterialSymbols.Add
        Icon(symbol = symbol, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The untitled string is shown both while the event is still loading and when the
            // event has no title.
            Text(
                text = DrssTree.titleOf(event) ?: stringRes(Res.string.drss_untitled),
                fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The folder's title goes into a formatted "in folder" string and is shown in smaller
            // gray text under the note's title.
            if (folderName != null) {
                Text(
                    text = stringRes(Res.string.drss_in_folder, folderName),
                    color = MaterialTheme.colorScheme.grayText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
fun DrssHint(text: String) {
    // The 16dp/12dp padding matches DrssCreateRow and DrssToggleRow, so hint text lines up with
    // the rows around it.
    Text(text, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = MaterialTheme.colorScheme.grayText, style = MaterialTheme.typography.bodyMedium)
}
