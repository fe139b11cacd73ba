/*
 * Collects four settings flows from a UiSettingsState into one DisplaySettings value for Compose.
 * It also provides a composition local that falls back to default DisplaySettings when no value is
 * provided.
 */
@file:JvmName("DisplaySettingsKt")

package com.bririria.amethyst.commons.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.model.FeatureSetType
import com.bririria.amethyst.commons.state.UiSettingsState

/**
 * compositionLocalOf recomposes only readers of this local when a newly provided value differs.
 */
val LocalDisplaySettings = compositionLocalOf { DisplaySettings() }

@Composable
fun collectDisplaySettings(settings: UiSettingsState): DisplaySettings {
    val profilePics by settings.showProfilePictures.collectAsStateWithLifecycle()
    val featureSet by settings.uiSettingsFlow.featureSet.collectAsStateWithLifecycle()
    val autoPlay by settings.autoPlayVideosFlow.collectAsStateWithLifecycle()
    val noteLayout by settings.uiSettingsFlow.noteLayout.collectAsStateWithLifecycle()
    // Keyed on all four values, so the same instance is returned until one changes.
    return remember(profilePics, featureSet, autoPlay, noteLayout) {
        // Performance mode is on only for FeatureSetType.PERFORMANCE; any other feature set turns
        // it off.
        DisplaySettings(
            showProfilePictures = profilePics,
            performanceMode = featureSet == FeatureSetType.PERFORMANCE,
            autoPlayVideos = autoPlay,
            noteLayout = noteLayout,
        )
    }
}
