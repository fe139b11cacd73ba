/*
 * Checks SpellCheckedOutlinedTextField against the desktop spell checker and against fast typing.
 * The first test starts DesktopSpellCheck on a temporary directory, waits for an engine and types
 * a sentence with a misspelling. It finds the underline by scanning a screenshot for pixels near
 * the theme's error colour, then adds the word to the dictionary and waits for the underline to
 * go. The second test holds the frame clock and types several characters between frames. It checks
 * that the caller receives growing prefixes ending in the full sentence, and that a value the
 * caller sets afterwards replaces the field's text.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.model.SpellCheckType
import com.bririria.amethyst.commons.ui.platform.AppPlatform
import com.bririria.amethyst.commons.ui.platform.LocalAppPlatform
import com.bririria.amethyst.desktop.spellcheck.DesktopSpellCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SpellCheckedOutlinedTextFieldTest {
    @Test
    fun typedMisspellingIsUnderlinedUntilTheWordIsAddedToTheDictionary() {
        val dir = Files.createTempDirectory("spellfield").toFile()
        // Work runs on the default dispatcher under a SupervisorJob and is cancelled in finally,
        // so spell-check jobs stop with the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The check-type flow is fixed at BUILT_IN.
        val spellCheck = DesktopSpellCheck(dir, "test", MutableStateFlow(SpellCheckType.BUILT_IN), scope)
        try {
            spellCheck.start()
            // Waits up to 60 seconds for the first non-null engine, so the typing below happens
            // only once an engine exists.
            runBlocking { withTimeout(60_000) { spellCheck.service.activeEngine.filterNotNull().first() } }
            runUiTest {
                var typed = ""
                var underline = Color.Unspecified
                setContent {
                    // The field reaches the spell-check service through LocalAppPlatform.
                    CompositionLocalProvider(LocalAppPlatform provides AppPlatform(spellCheck.service)) {
                        MaterialTheme {
                            // Captured inside the theme, so underline holds this colour scheme's
                            // error colour.
                            underline = MaterialTheme.colorScheme.error
                            var text by remember { mutableStateOf("") }
                            // The change callback updates the field's own state and also records
                            // the value for the assertion.
                            SpellCheckedOutlinedTextField(text, { text = it; typed = it }, Modifier.testTag("field"))
                        }
                    }
                }
                // True when any pixel of the field's screenshot is near the error colour; only
                // colour is checked, not where the pixel is.
                fun underlined(): Boolean {
                    val pixels = onNodeWithTag("field").captureToImage().toPixelMap()
                    return (0 until pixels.width).any { x ->
                        (0 until pixels.height).any { y -> pixels[x, y].near(underline) }
                    }
                }

                onNodeWithTag("field").performTextInput("I recieved it")
                // The underline can appear only after the engine has checked the text, hence the
                // wait.
                waitUntil(timeoutMillis = 30_000) { underlined() }
                assertEquals("I recieved it", typed)

                // addToDictionary suspends, so it is run blocking.
                runBlocking { spellCheck.service.addToDictionary("recieved") }
                // Once the word is in the dictionary, no pixel may stay near the error colour.
                waitUntil(timeoutMillis = 30_000) { !underlined() }
            }
        } finally {
            scope.cancel()
            dir.deleteRecursively()
        }
    }

    @Test
    fun textTypedFasterThanFramesReachesTheCallerAndStaysUntilTheCallerSetsItsOwn() = runUiTest {
        val sentence = "Signed by the bunker, hello Bob"
        // Held outside setContent, so the test can set it later the way a caller would.
        var text by mutableStateOf("")
        val received = mutableListOf<String>()
        setContent { MaterialTheme { SpellCheckedOutlinedTextField(text, { text = it; received += it }, Modifier.testTag("field")) } }

        // Several keys between two frames, as when typing fast.
        mainClock.autoAdvance = false
        // The 31 characters go in chunks of three, giving eleven frames, the last with one
        // character.
        sentence.chunked(3).forEach { keys ->
            keys.forEach { onNodeWithTag("field").performTextInput(it.toString()) }
            mainClock.advanceTimeByFrame()
        }
        // Two more seconds of clock time let any pending work settle before the checks.
        mainClock.advanceTimeBy(2_000)
        onNodeWithTag("field").assertTextEquals(sentence)
        assertEquals(sentence, text)
        // Every value sent to the caller extends the one before, so no keystroke was lost or
        // reordered between frames.
        assertTrue(received.zipWithNext().all { (older, newer) -> newer.startsWith(older) }, received.toString())

        text = "" // the caller's own value, as after Send
        // After one frame, the field shows the caller's empty value in place of its own typed
        // text.
        mainClock.advanceTimeByFrame()
        onNodeWithTag("field").assertTextEquals("")
    }

    /**
     * Each colour channel must be within 0.08 and alpha above 0.9, so faded or blended pixels do
     * not count.
     */
    private fun Color.near(other: Color) = abs(red - other.red) < 0.08f && abs(green - other.green) < 0.08f && abs(blue - other.blue) < 0.08f && alpha > 0.9f
}
