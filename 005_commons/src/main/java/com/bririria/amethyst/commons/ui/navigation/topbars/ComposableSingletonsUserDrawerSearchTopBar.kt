/*
 * Holds ready-made composable icon lambdas as top-level values, so each is built once and the same
 * instance can be passed as a slot content wherever a search or back icon is needed.
 */
package com.bririria.amethyst.commons.ui.navigation.topbars

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.ui.theme.placeholderText

/**
 * Draws the search icon at size 22, tinted with the theme's placeholder text color.
 */
internal val searchIconLambda1: @Composable() () -> Unit = {
            com.bririria.amethyst.commons.ui.note.SearchIcon(
                modifier = com.bririria.amethyst.commons.ui.theme.size22Modifier,
                tint = MaterialTheme.colorScheme.placeholderText
            )
        }

/**
 * Renders exactly the same icon as searchIconLambda1.
 */
internal val searchIconLambda2: @Composable() () -> Unit = {
            com.bririria.amethyst.commons.ui.note.SearchIcon(
                modifier = com.bririria.amethyst.commons.ui.theme.size22Modifier,
                tint = MaterialTheme.colorScheme.placeholderText
            )
        }

/**
 * Passes no arguments, so ArrowBackIcon's default parameter values apply.
 */
internal val backArrowLambda: @Composable() () -> Unit = {
            com.bririria.amethyst.commons.ui.note.ArrowBackIcon()
        }
