/*
 * Holds small private composables for a new-workout form. Four of them show the localized labels
 * for the title, distance, calories and notes fields. Four more draw the matching icons through
 * FieldIcon, each with a different symbol. The last two take an ExerciseType and render an icon
 * and a bold heading for it.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.workouts

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.workout_calories
import com.bririria.amethyst.commons.resources.workout_distance
import com.bririria.amethyst.commons.resources.workout_notes
import com.bririria.amethyst.commons.resources.workout_title
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.quartz.experimental.fitness.workout.tags.ExerciseType

@Composable
private fun WorkoutTitleText() {
    Text(stringRes(Res.string.workout_title))
}

/**
 * Edit, DirectionsRun, LocalFireDepartment and EditNote are the only symbols that differ between
 * the four FieldIcon wrappers.
 */
@Composable
private fun EditFieldIcon() {
    FieldIcon(MaterialSymbols.Edit)
}

@Composable
private fun WorkoutDistanceText() {
    Text(stringRes(Res.string.workout_distance))
}

@Composable
private fun RunFieldIcon() {
    FieldIcon(MaterialSymbols.DirectionsRun)
}

@Composable
private fun WorkoutCaloriesText() {
    Text(stringRes(Res.string.workout_calories))
}

@Composable
private fun FireFieldIcon() {
    FieldIcon(MaterialSymbols.LocalFireDepartment)
}

@Composable
private fun WorkoutNotesText() {
    Text(stringRes(Res.string.workout_notes))
}

@Composable
private fun EditNoteFieldIcon() {
    FieldIcon(MaterialSymbols.EditNote)
}

/**
 * Fixed at 46 dp with the onPrimaryContainer tint, the icon gets its symbol from symbol(type). A
 * null contentDescription gives the icon no text label of its own.
 */
@Composable
private fun ExerciseTypeIcon(type: ExerciseType) {
    Icon(
        symbol = symbol(type),
        contentDescription = null,
        modifier = Modifier.size(46.dp),
        tint = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}

/**
 * The fontWeight argument overrides the weight that the headlineSmall style carries.
 */
@Composable
private fun ExerciseTypeLabel(type: ExerciseType) {
    Text(
        text = stringRes(labelRes(type)),
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
    )
}
