package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.utils

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bririria.amethyst.commons.service.uploads.SelectedMedia

/** The file staged to go with the next chat message, and its caption. */
class ChatFileUploadState {
    var selected by mutableStateOf<SelectedMedia?>(null)
    var caption by mutableStateOf("")

    fun reset() {
        selected = null
        caption = ""
    }
}
