/*
 * A free-text field with a suggestion menu. The caller owns the text through value and
 * onValueChange, and this function keeps only whether the menu is open. Each recomposition filters
 * the options against the current text. Picking an option writes its value back through the same
 * onValueChange and closes the menu.
 */
package com.bririria.amethyst.commons.buzz.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** A quick pick of an [EditableSuggestDropdown]. */
data class DropdownOption(
    val value: String,
)

/** A text field that takes any value, with [options] offered in a menu that filters as one types. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditableSuggestDropdown(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    options: List<DropdownOption>,
) {
    var expanded by remember { mutableStateOf(false) }
    /**
     * Blank text shows every option. Otherwise the trimmed text must occur somewhere in an option,
     * ignoring case, so " nos" keeps "Nostr".
     */
    val shown = options.filter { value.isBlank() || it.value.contains(value.trim(), ignoreCase = true) }
    /**
     * The menu opens only when something matches. The menu inside uses the same test, so the box
     * and the menu agree and an empty list never opens as a blank popup.
     */
    ExposedDropdownMenuBox(expanded = expanded && shown.isNotEmpty(), onExpandedChange = { expanded = it }) {
        // Any keystroke reopens the menu, even after a pick or a dismiss closed it.
        OutlinedTextField(
            value = value,
            onValueChange = {
                onValueChange(it)
                expanded = true
            },
            label = { Text(label) },
            singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable),
        )
        ExposedDropdownMenu(expanded = expanded && shown.isNotEmpty(), onDismissRequest = { expanded = false }) {
            shown.forEach { option ->
                DropdownMenuItem(text = { Text(option.value) }, onClick = {
                    onValueChange(option.value)
                    expanded = false
                })
            }
        }
    }
}
