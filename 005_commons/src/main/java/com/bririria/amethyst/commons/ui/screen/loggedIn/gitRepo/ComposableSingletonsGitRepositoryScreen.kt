/*
 * Holds fixed composable lambdas for the Git repository screen: back arrows, an edit-settings
 * icon, check marks, an add icon and two localized text labels. Each is built once as a file-level
 * value, so callers get the same instance on every recomposition.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.gitRepo

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.git_new_issue_button
import com.bririria.amethyst.commons.resources.git_repo_label_all
import com.bririria.amethyst.commons.resources.git_repo_settings_title
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.note.ArrowBackIcon

internal val arrowBackIcon: @Composable () -> Unit =
    { ArrowBackIcon() }

/**
 * The settings title string also serves as this icon's content description for accessibility.
 */
internal val editSettingsIcon: @Composable () -> Unit =
    { Icon(MaterialSymbols.Edit, stringRes(Res.string.git_repo_settings_title)) }

/**
 * Renders exactly as arrowBackIcon does.
 */
internal val arrowBackIconAlt: @Composable () -> Unit =
    { ArrowBackIcon() }

/**
 * With a null content description, this check mark has no spoken text; it is drawn at a fixed 16
 * dp.
 */
internal val checkIcon16: @Composable () -> Unit =
    { Icon(MaterialSymbols.Check, null, Modifier.size(16.dp)) }

/**
 * Draws the same unlabeled 16 dp check as checkIcon16.
 */
internal val checkIconAlt: @Composable () -> Unit =
    { Icon(MaterialSymbols.Check, null, Modifier.size(16.dp)) }

internal val allLabelText: @Composable () -> Unit =
    { Text(stringRes(Res.string.git_repo_label_all)) }

internal val newIssueButtonText: @Composable () -> Unit =
    { Text(stringRes(Res.string.git_new_issue_button)) }

/**
 * Unlabeled like the check icons, but drawn at 20 dp.
 */
internal val addIcon20: @Composable () -> Unit =
    { Icon(MaterialSymbols.Add, null, Modifier.size(20.dp)) }
