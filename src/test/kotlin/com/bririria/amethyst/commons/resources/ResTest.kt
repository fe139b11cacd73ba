/*
 * Checks the generated Res accessors in two ways. First, a composed screen renders a formatted
 * string and both the singular and plural forms of a plural. Second, every key in the values XML
 * files appears in the all-resources maps and reads back as non-blank text. The expected key
 * counts come from counting opening name elements in the raw XML, through a relative path that
 * must resolve from the working directory.
 */
package com.bririria.amethyst.commons.resources

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import com.bririria.testing.runUiTest
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import kotlinx.coroutines.test.runTest
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ResTest {
    @Test
    fun stringsAndPluralsResolveToTheirTextThroughRes() =
        runUiTest {
            setContent {
                Column {
                    // The two format arguments fill the day and total, giving Day 2 of 5.
                    Text(stringRes(Res.string.calendar_day_of_total, 2, 5))
                    // Quantity 1 selects the singular form and 3 the plural form, and the argument
                    // after each quantity is the number shown.
                    Text(pluralStringRes(Res.plurals.cordn_member_count, 1, 1))
                    Text(pluralStringRes(Res.plurals.cordn_member_count, 3, 3))
                }
            }
            onNodeWithText("Day 2 of 5").assertExists()
            onNodeWithText("1 member").assertExists()
            onNodeWithText("3 members").assertExists()
        }

    /** Every key of the resource files reaches the collectors and reads back as text from its table entry. */
    @Test
    fun everyKeyIsCollectedAndReadable() =
        runTest {
            val values = File("005_commons/src/main/composeResources/values")
            // A plain text count of opening name elements, so each occurrence counts once,
            // duplicates included.
            val strings = Regex("<string name=\"").findAll(File(values, "strings.xml").readText()).count()
            val plurals = Regex("<plurals name=\"").findAll(File(values, "plurals.xml").readText()).count()
            assertEquals(strings, Res.allStringResources.size)
            assertEquals(plurals, Res.allPluralStringResources.size)
            Res.allStringResources.forEach { (key, res) -> assertTrue(getString(res).isNotBlank(), key) }
            // Quantity 2 is requested, so every plural must have non-blank text for that form.
            Res.allPluralStringResources.forEach { (key, res) -> assertTrue(getPluralString(res, 2).isNotBlank(), key) }
        }
}
