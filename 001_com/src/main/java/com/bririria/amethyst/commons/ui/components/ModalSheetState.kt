package com.bririria.amethyst.commons.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable

/**
 * The state a [androidx.compose.material3.ModalBottomSheet] takes. With [skipPartiallyExpanded] the
 * sheet opens fully expanded, with no half-open stop.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun rememberModalSheetState(skipPartiallyExpanded: Boolean = false): SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = skipPartiallyExpanded)
