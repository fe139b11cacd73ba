package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup.send

import androidx.compose.foundation.text.input.TextFieldState

/** One option row of a poll draft: its stable [id] (a list key) and its text field. */
class DraftOption(
    val id: Int,
) {
    val state = TextFieldState()

    val label: String get() = state.text.toString().trim()

    fun isEmpty(): Boolean = state.text.isBlank()
}
