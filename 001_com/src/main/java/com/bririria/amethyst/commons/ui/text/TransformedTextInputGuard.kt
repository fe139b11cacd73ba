package com.bririria.amethyst.commons.ui.text

import androidx.compose.runtime.Composable

/**
 * Wraps a text field whose shown text differs from its content (an output transformation). On a
 * platform whose input method editor cannot follow such a field, this is where it is kept from
 * composing into it; the desktop's input methods follow the transformed offsets, so the field is
 * shown as it is.
 */
@Composable
fun TransformedTextInputGuard(content: @Composable () -> Unit) {
    content()
}
