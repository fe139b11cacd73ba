/*
 * Keeps a plain-string value in sync with a TextFieldState-based Material outlined field that adds
 * spell checking. Edits flow up through onValueChange and are recorded until the caller hands them
 * back. Values that come down replace the text only when they are not echoes of those edits. A
 * spell-check state drives underlines through text layout, the inner field wrapper and the
 * right-click menu. With no checker, the spell state is null, the menu is empty and the field
 * behaves plainly.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.ContextMenuDataProvider
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.spell_check_add_to_dictionary
import com.bririria.amethyst.commons.resources.spell_check_no_suggestions
import com.bririria.amethyst.commons.ui.spellcheck.SpellCheckedInnerTextField
import com.bririria.amethyst.commons.ui.spellcheck.VisualOffsetMapping
import com.bririria.amethyst.commons.ui.spellcheck.rememberSpellCheckFieldState
import com.bririria.amethyst.commons.ui.spellcheck.spellCheckMenuEntries
import com.bririria.amethyst.commons.ui.stringRes

/**
 * An outlined text field over a plain [value] that underlines the words the platform's spell
 * checker rejects; right-clicking one offers its suggestions and "Add to dictionary". Without a
 * spell checker it is a plain outlined field.
 */
@Composable
fun SpellCheckedOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
) {
    val state = remember { TextFieldState(value) }
    // The collector below runs for the field's lifetime, so it reads the latest callback through
    // updated state instead of capturing the first one.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // The edits passed up that the caller has not given back yet; reading them here recomposes the
    // field after each edit, in the same pass as a caller that took it.
    val sent = remember { mutableStateListOf<String>() }
    // This is a snapshot taken during composition. The side effect uses it, so edits that arrive
    // after this composition stay pending for the next pass.
    val unanswered = sent.toList()
    var seen by remember { mutableStateOf(value) }
    SideEffect {
        // Example: with pending ["ab","abc"] and the caller's value "ab", the index is 0. Only
        // "ab" is dropped, "abc" stays pending, and the field keeps "abc". lastIndexOf clears all
        // earlier duplicates when the same text was sent twice.
        val echoed = unanswered.lastIndexOf(value)
        if (echoed >= 0) {
            // An echo of an edit: the text typed since stays.
            sent.removeRange(0, echoed + 1)
        } else if (unanswered.isNotEmpty() || value != seen) {
            // The caller set its own value (cleared after sending, a draft opened) or kept its value over the edits.
            sent.removeRange(0, unanswered.size)
            // Example: the field holds "ab", the caller rejected it and kept "a", so the text is
            // reset to "a" with the cursor at the end. Any pending edits are forgotten.
            if (state.text.toString() != value) state.setTextAndPlaceCursorAtEnd(value)
        }
        seen = value
    }
    LaunchedEffect(state) {
        // Text equal to the last pending edit, or to the caller's value when nothing is pending,
        // is skipped. This keeps the reset above from being sent back up as a new user edit.
        snapshotFlow { state.text.toString() }.collect { typed ->
            if (typed == (sent.lastOrNull() ?: seen)) return@collect
            sent.add(typed)
            currentOnValueChange(typed)
        }
    }

    val scrollState = rememberScrollState()
    val mapping = remember { VisualOffsetMapping { emptyList() } }
    val spell = rememberSpellCheckFieldState(state, enabled = true, mapping = mapping)
    // The same interaction source is given to the decorator and the field, so focus and hover on
    // the field drive the outline and label styling.
    val interactionSource = remember { MutableInteractionSource() }
    val lineLimits = if (singleLine) TextFieldLineLimits.SingleLine else TextFieldLineLimits.Default
    val materialDecorator =
        OutlinedTextFieldDefaults.decorator(
            state = state,
            enabled = true,
            lineLimits = lineLimits,
            outputTransformation = null,
            interactionSource = interactionSource,
            label = label?.let { content -> { content() } },
            placeholder = placeholder,
        )
    val noSuggestions = stringRes(Res.string.spell_check_no_suggestions)
    val addToDictionary = stringRes(Res.string.spell_check_add_to_dictionary)

    // Menu entries are computed when the menu opens, so they reflect the word under the pointer at
    // that moment.
    ContextMenuDataProvider(
        items = {
            spell?.let { spellCheckMenuEntries(it, noSuggestions, addToDictionary) }.orEmpty().map { ContextMenuItem(it.label, it.onClick) }
        },
    ) {
        // The minimum size keeps an empty field at outlined-field dimensions. The shared scroll
        // state lets the spell-check wrapper follow the field's scrolling.
        BasicTextField(
            state = state,
            modifier = modifier.defaultMinSize(OutlinedTextFieldDefaults.MinWidth, OutlinedTextFieldDefaults.MinHeight),
            textStyle = LocalTextStyle.current.merge(color = MaterialTheme.colorScheme.onSurface),
            keyboardOptions = keyboardOptions,
            lineLimits = lineLimits,
            onTextLayout = spell?.onTextLayout,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            scrollState = scrollState,
            decorator =
                TextFieldDecorator { innerTextField ->
                    materialDecorator.Decoration { SpellCheckedInnerTextField(spell, scrollState, singleLine, innerTextField) }
                },
        )
    }
}
