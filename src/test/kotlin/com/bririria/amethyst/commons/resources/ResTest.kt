package com.bririria.amethyst.commons.resources

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class ResTest {
    @Test
    fun stringsAndPluralsResolveToTheirTextThroughRes() =
        runComposeUiTest {
            setContent {
                Column {
                    Text(stringRes(Res.string.calendar_day_of_total, 2, 5))
                    Text(pluralStringRes(Res.plurals.cordn_member_count, 1, 1))
                    Text(pluralStringRes(Res.plurals.cordn_member_count, 3, 3))
                }
            }
            onNodeWithText("Day 2 of 5").assertExists()
            onNodeWithText("1 member").assertExists()
            onNodeWithText("3 members").assertExists()
        }
}
