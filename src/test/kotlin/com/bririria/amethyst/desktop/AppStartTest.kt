package com.bririria.amethyst.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @Test
    fun windowContentShowsTheAppTitle() =
        runComposeUiTest {
            setContent { AppContent() }
            onNodeWithText(APP_TITLE).assertExists()
        }
}
