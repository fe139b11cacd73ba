@file:JvmName("NoteCardInstrumentationKt")

package com.bririria.amethyst.desktop.ui.note

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Defaults to null, so without a provider readers get null and must handle that.
 */
val LocalNoteCardInstrumentation: ProvidableCompositionLocal<NoteCardInstrumentation?> =
    compositionLocalOf { null }

/**
 * Compose test tag for the root container of a NoteCard, shared between
 * the composable and UI tests.
 */
const val NOTE_CARD_TEST_TAG = "amethyst.desktop.note_card.root"
