package com.bririria.testing

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * [runComposeUiTest] with the composition's effects run on the UI thread, as in the program. The
 * default test dispatcher resumes them on whichever thread wakes them (a relay's, a cache scan's),
 * so their state writes race the UI thread's measure and a list can keep showing stale items.
 */
@OptIn(ExperimentalTestApi::class)
fun runUiTest(block: suspend ComposeUiTest.() -> Unit) = runComposeUiTest(effectContext = StandardTestDispatcher(), block = block)
