/*
 * Tests the tokenized search field and the picker lookup behind it. The UI test types a partial
 * kind token, moves the highlight and presses Enter twice: the first Enter completes the token,
 * the second submits. The second test calls ActivePicker.at directly with a text and a cursor
 * offset to see which picker, if any, the token under the cursor opens.
 */
package com.bririria.amethyst.commons.ui.search

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.search.ActivePicker
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class TokenizedSearchFieldTest {
    @Test
    fun enterPicksTheHighlightedKindOnceThenSubmits() =
        runUiTest {
            val state = SearchFieldState()
            var submitted = 0
            setContent { MaterialTheme { TokenizedSearchField(state, placeholder = "query", onSubmit = { submitted++ }) } }
            val field = onNode(hasSetTextAction())
            // "kind:art" opens the kind picker, which lists long-form content as a match.
            field.performTextInput("tips kind:art")
            onNodeWithText("Long-form content").assertExists()

            field.performKeyInput { pressKey(Key.DirectionDown) }
            // Down then Up brings the highlight back to the first option.
            field.performKeyInput { pressKey(Key.DirectionUp) }
            field.performKeyInput { pressKey(Key.Enter) }
            // Enter while the picker is open fills in the token with a trailing space and does not
            // submit.
            assertEquals("tips kind:article ", state.textState.text.toString())
            assertEquals(0, submitted)
            // The completed token parses to kind 30023.
            assertEquals(listOf(30023), state.query().kinds)

            // With the picker closed, Enter now submits.
            field.performKeyInput { pressKey(Key.Enter) }
            assertEquals(1, submitted)
        }

    @Test
    fun pickerFollowsTheTokenUnderTheCursor() {
        // Cursor at 9 is the end of "from:np", so the people picker opens.
        assertIs<ActivePicker.People>(ActivePicker.at("x from:np", 9))
        // Offset 8 is inside the until token even though more text follows.
        assertIs<ActivePicker.Calendar>(ActivePicker.at("until:2024 x", 8))
        // The partial is the text from after "since:" (6 characters) up to the cursor at 8, that
        // is "20".
        assertEquals("20", (ActivePicker.at("since:2024-01", 8) as ActivePicker.Calendar).token.partial)
        // At 15 the cursor is at the end of "rest", which has no prefix.
        assertNull(ActivePicker.at("from:npub1 rest", 15))
        // A URL's colon does not open a picker.
        assertNull(ActivePicker.at("http://x", 8))
    }
}
