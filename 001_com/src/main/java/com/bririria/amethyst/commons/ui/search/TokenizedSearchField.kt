/*
 * Renders a single-line search input bound to SearchFieldState, and below it at most one
 * suggestion surface chosen by the state's active picker. The active picker is derived from the
 * state and drives everything else. It resets the highlighted row, filters kind candidates from
 * KindRegistry, and makes LaunchedQuery send the typed partial to the caller for people and group
 * suggestions. Key-down events are intercepted before the text field sees them: handleKey sends
 * Enter to takeEnter and falls back to onSubmit, and sends arrow keys to either the calendar
 * cursor or the highlighted row. The IME search action takes the same takeEnter-then-submit path.
 */
package com.bririria.amethyst.commons.ui.search

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.screen_search_title
import com.bririria.amethyst.commons.search.ActivePicker
import com.bririria.amethyst.commons.search.KindCandidate
import com.bririria.amethyst.commons.search.KindRegistry
import com.bririria.amethyst.commons.ui.stringRes
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

/**
 * The tokenized search input. It wires [SearchFieldState] to the pickers:
 *  - people/group suggestions come from the caller, who is told the typed query through
 *    [onPeopleQuery] and [onGroupQuery];
 *  - kind suggestions are filtered from [KindRegistry];
 *  - the date picker is rendered from state.
 *
 * People can render via [peoplePicker] when the host owns its own picker, or via [people] for
 * simple lists. A surface that omits them simply shows no people/group suggestions.
 *
 * Keyboard handling:
 * - Up/Down cycle the highlighted row while a list picker is open;
 * - in a calendar picker, the arrow keys move the cursor by a day or a week;
 * - Enter picks the highlighted row or day, and otherwise calls [onSubmit].
 */
@Composable
fun TokenizedSearchField(
    state: SearchFieldState,
    modifier: Modifier = Modifier,
    // Localized by default; a caller may override.
    placeholder: String = stringRes(Res.string.screen_search_title),
    people: ImmutableList<PersonCandidate> = persistentListOf(),
    groups: ImmutableList<GroupCandidate> = persistentListOf(),
    peoplePicker: (@Composable (ActivePicker.People, (String) -> Unit) -> Unit)? = null,
    displayName: (String) -> String? = { null },
    groupName: (String) -> String? = { null },
    scopeName: (String, String) -> String? = { _, _ -> null },
    /** Interactions of the text field. */
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    // The caller runs the query and passes the suggestions back into this composable.
    onPeopleQuery: (String) -> Unit = {},
    onGroupQuery: (String) -> Unit = {},
    /** Enter when no open picker takes it. */
    onSubmit: () -> Unit = {},
    /** Text style for the field and its placeholder. */
    textStyle: TextStyle = LocalTextStyle.current,
    /** Modifier applied to the text field itself. */
    fieldModifier: Modifier = Modifier,
    decorationBox: (@Composable (@Composable () -> Unit) -> Unit)? = null,
) {
    // Remembered styles are also a key of the output transformation below, so new styles rebuild
    // it.
    val styles = rememberSearchTokenStyles()

    // derivedStateOf recomposes readers only when the picker value itself changes, not on every
    // state read; keying on state rebuilds the derivation when a different state object is passed.
    val activePicker by remember(state) { derivedStateOf { state.activePicker } }
    // Copied into a plain local because Kotlin cannot smart-cast a delegated property; the when
    // branches below rely on the cast to reach picker.token and picker-specific calls.
    val picker = activePicker
    // Keyed on the active token's start offset, so moving to a different token resets the
    // highlight to row 0, while typing inside the same token keeps it. rememberSaveable also keeps
    // it across configuration changes.
    var highlighted by rememberSaveable(picker?.token?.start) { mutableIntStateOf(0) }
    // Recomputed only when the picker changes; for any picker other than Kind this is empty, which
    // makes rowCount 0 and disables Enter selection from the kind list.
    val kinds =
        remember(picker) {
            (picker as? ActivePicker.Kind)?.let { KindRegistry.candidates(it.token.partial).toImmutableList() }
                ?: persistentListOf()
        }

    // Runs as a side effect keyed on the picker, so a query goes out once per distinct picker
    // value rather than on every recomposition.
    LaunchedQuery(picker = picker, onPeopleQuery = onPeopleQuery, onGroupQuery = onGroupQuery)

    // The number of rows arrow keys cycle through for the currently active picker.
    val rowCount =
        when (picker) {
            is ActivePicker.People -> if (peoplePicker != null) 0 else people.size
            is ActivePicker.Group -> groups.size
            is ActivePicker.Kind -> kinds.size
            else -> 0
        }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Wraps the transformed text field in the platform input guard.
        com.bririria.amethyst.commons.ui.text.TransformedTextInputGuard {
            // The preview handler sees keys before the text field does; returning true consumes
            // the key. Only KeyDown is handled, so key-up events always reach the field. The
            // lambda captures this composition's picker, highlight and lists, and writes the
            // highlight back through setHighlighted.
            BasicTextField(
                state = state.textState,
                modifier =
                    fieldModifier.fillMaxWidth().onFocusChanged { state.onFocusChanged(it.isFocused) }.onPreviewKeyEvent { e ->
                        e.type == KeyEventType.KeyDown &&
                            handleKey(
                            key = e.key,
                            state = state,
                            picker = picker,
                            highlighted = highlighted,
                            rowCount = rowCount,
                            people = people,
                            groups = groups,
                            kinds = kinds,
                            onSubmit = onSubmit,
                            setHighlighted = { highlighted = it },
                        )
                    },
                textStyle = textStyle.copy(color = MaterialTheme.colorScheme.onSurface),
                lineLimits = TextFieldLineLimits.SingleLine,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                onKeyboardAction =
                    KeyboardActionHandler {
                        // Mirrors the hardware Enter path in handleKey: a picker selection wins,
                        // and onSubmit runs only when none is taken.
                        if (!takeEnter(state, picker, highlighted, people, groups, kinds)) onSubmit()
                    },
                interactionSource = interactionSource,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                outputTransformation =
                    remember(state, styles, displayName, groupName, scopeName) {
                        // The cursor is passed as a lambda so the transformation reads the current
                        // cursor on each pass instead of being rebuilt whenever the cursor moves.
                        SearchTokenTransformation(
                            cursor = { state.cursor },
                            styles = styles,
                            displayLabel = displayName,
                            groupDisplayLabel = groupName,
                            scopeLabel = scopeName,
                        )
                    },
                decorator =
                    TextFieldDecorator { innerTextField ->
                        val field: @Composable () -> Unit = {
                            Box {
                                // The placeholder is tested against the raw text, not the
                                // transformed output, and is drawn under the inner field in the
                                // same Box.
                                if (state.textState.text.isEmpty()) {
                                    Text(
                                        text = placeholder,
                                        style = textStyle,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                innerTextField()
                            }
                        }
                        // A caller-supplied decoration wraps the field with the placeholder
                        // already inside it.
                        if (decorationBox != null) decorationBox(field) else field()
                    },
            )
        }

        // Each suggestion surface sits 4.dp below the field at full width; with no picker nothing
        // is drawn.
        when (picker) {
            null -> {
                Unit
            }

            is ActivePicker.Calendar -> {
                SearchPickerSurface(modifier = Modifier.padding(top = 4.dp).fillMaxWidth()) {
                    // The callbacks are remembered per state and picker, so the calendar gets
                    // stable lambdas until the picker changes.
                    SearchCalendarPicker(
                        selection = picker,
                        month = state.calendarMonth(picker.token),
                        cursor = state.calendarCursor,
                        onPickDay = remember(state, picker) { { ymd: String -> state.pickDay(picker, ymd) } },
                        onStepMonth = remember(state, picker) { { delta: Int -> state.stepMonth(picker.token, delta) } },
                    )
                }
            }

            is ActivePicker.People -> {
                when {
                    // A host picker takes precedence over the people list even when people is
                    // non-empty; it reports picks through the lambda handed to it.
                    peoplePicker != null ->
                        SearchPickerSurface(modifier = Modifier.padding(top = 4.dp).fillMaxWidth()) {
                            peoplePicker(picker) { pubkeyHex -> state.pickPerson(picker, pubkeyHex) }
                        }
                    people.isNotEmpty() ->
                        SearchPickerSurface(modifier = Modifier.padding(top = 4.dp).fillMaxWidth()) {
                            SearchPeoplePicker(
                                candidates = people,
                                selectedIndex = highlighted,
                                onPick = { state.pickPerson(picker, it.pubkeyHex) },
                            )
                        }
                }
            }

            is ActivePicker.Group -> {
                // An empty group list draws no surface at all rather than an empty one.
                if (groups.isNotEmpty()) {
                    SearchPickerSurface(modifier = Modifier.padding(top = 4.dp).fillMaxWidth()) {
                        SearchGroupPicker(
                            candidates = groups,
                            selectedIndex = highlighted,
                            onPick = { state.pickGroup(picker, it.id) },
                        )
                    }
                }
            }

            is ActivePicker.Kind -> {
                // Kind rows come from the locally filtered registry candidates, not from the
                // caller.
                if (kinds.isNotEmpty()) {
                    SearchPickerSurface(modifier = Modifier.padding(top = 4.dp).fillMaxWidth()) {
                        SearchKindPicker(
                            candidates = kinds,
                            selectedIndex = highlighted,
                            onPick = { state.pickKind(picker, it.alias) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * LaunchedEffect restarts whenever the picker key differs from the previous one, so each new
 * picker value triggers one query with its token's partial text.
 */
@Composable
private fun LaunchedQuery(
    picker: ActivePicker?,
    onPeopleQuery: (String) -> Unit,
    onGroupQuery: (String) -> Unit,
) {
    LaunchedEffect(picker) {
        // Calendar and kind pickers need no caller query: the calendar is drawn from state and
        // kinds are filtered locally.
        when (picker) {
            is ActivePicker.People -> onPeopleQuery(picker.token.partial)
            is ActivePicker.Group -> onGroupQuery(picker.token.partial)
            is ActivePicker.Calendar, is ActivePicker.Kind, null -> Unit
        }
    }
}

/**
 * Enter takes the active picker's selection: the calendar cursor's day, or the highlighted
 * people/group/kind row. Returns true when the event was consumed; false tells the
 * caller to submit instead.
 */
private fun takeEnter(
    state: SearchFieldState,
    picker: ActivePicker?,
    highlighted: Int,
    people: ImmutableList<PersonCandidate>,
    groups: ImmutableList<GroupCandidate>,
    kinds: ImmutableList<KindCandidate>,
): Boolean =
    when (picker) {
        is ActivePicker.Calendar -> {
            // With no calendar cursor there is no day to pick, so Enter is not consumed here and
            // the caller submits instead.
            val ymd = state.calendarCursor?.ymd()
            if (ymd != null) {
                state.pickDay(picker, ymd)
                true
            } else {
                false
            }
        }

        is ActivePicker.People ->
            people.getOrNull(highlighted)?.let {
                // getOrNull covers a highlight past the list end; for example, highlight 3 after
                // the list shrinks to two rows yields null, so this returns false.
                state.pickPerson(picker, it.pubkeyHex)
                true
            } ?: false

        is ActivePicker.Group ->
            groups.getOrNull(highlighted)?.let {
                state.pickGroup(picker, it.id)
                true
            } ?: false

        is ActivePicker.Kind ->
            kinds.getOrNull(highlighted)?.let {
                state.pickKind(picker, it.alias)
                true
            } ?: false

        // With no picker there is nothing to select, so Enter always means submit.
        null -> false
    }

/**
 * Returns true when [key] was consumed.
 */
private fun handleKey(
    key: Key,
    state: SearchFieldState,
    picker: ActivePicker?,
    highlighted: Int,
    rowCount: Int,
    people: ImmutableList<PersonCandidate>,
    groups: ImmutableList<GroupCandidate>,
    kinds: ImmutableList<KindCandidate>,
    onSubmit: () -> Unit,
    setHighlighted: (Int) -> Unit,
): Boolean {
    // Without a picker, Enter submits and is consumed, and every other key goes to the text field
    // unchanged.
    if (picker == null) {
        if (key == Key.Enter || key == Key.NumPadEnter) {
            onSubmit()
            return true
        }
        return false
    }
    // With a picker open, Enter is always consumed: either a selection is taken or onSubmit runs,
    // so the text field never receives it.
    if (key == Key.Enter || key == Key.NumPadEnter) {
        if (takeEnter(state, picker, highlighted, people, groups, kinds)) return true
        onSubmit()
        return true
    }
    // In the calendar, Left and Right move the cursor by one day, and Up and Down by seven days,
    // one week. Any other key falls through to the field.
    if (picker is ActivePicker.Calendar) {
        val delta =
            when (key) {
                Key.DirectionLeft -> -1
                Key.DirectionRight -> 1
                Key.DirectionUp -> -7
                Key.DirectionDown -> 7
                else -> return false
            }
        state.moveCalendarCursor(picker.token, delta)
        return true
    }
    // List pickers use only Up and Down; Left and Right are not consumed, so they still move the
    // text caret.
    val delta =
        when (key) {
            Key.DirectionUp -> -1
            Key.DirectionDown -> 1
            else -> return false
        }
    // A zero row count covers empty lists and a host-supplied people picker. The arrows are then
    // left to the field, and this also keeps the modulo below from dividing by zero.
    if (rowCount == 0) return false
    // Kotlin's % keeps the dividend's sign, so rowCount is added back before the second modulo to
    // wrap around. For example, highlight 0, Up (-1), three rows gives (-1 % 3 + 3) % 3 = 2, and
    // highlight 2, Down gives (3 % 3 + 3) % 3 = 0.
    setHighlighted(((highlighted + delta) % rowCount + rowCount) % rowCount)
    return true
}
