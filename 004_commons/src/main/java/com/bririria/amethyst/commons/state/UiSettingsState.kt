/*
 * Declares the display settings the screens read as StateFlows, with the feature set and note
 * layout grouped in UiSettingsFlow.
 */
package com.bririria.amethyst.commons.state

import com.bririria.amethyst.commons.model.FeatureSetType
import com.bririria.amethyst.commons.model.NoteLayoutType
import kotlinx.coroutines.flow.StateFlow

/** The display settings the screens follow (read into `DisplaySettings` by `collectDisplaySettings`). */
interface UiSettingsState {
    val showProfilePictures: StateFlow<Boolean>
    val autoPlayVideosFlow: StateFlow<Boolean>
    val uiSettingsFlow: UiSettingsFlow
}

/** The feature set and the note layout. */
class UiSettingsFlow(
    val featureSet: StateFlow<FeatureSetType>,
    val noteLayout: StateFlow<NoteLayoutType>,
)
