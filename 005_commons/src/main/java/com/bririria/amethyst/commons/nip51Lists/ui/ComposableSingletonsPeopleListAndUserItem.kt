/*
 * Defines two composable lambdas, each rendering one PeopleListAndUserItem that fills the
 * available width with fixed title and user text, counts of 2 and 3, and callbacks that do
 * nothing. They differ only in the two boolean flags, so both states use identical data otherwise.
 */
package com.bririria.amethyst.commons.nip51Lists.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Sample item with every flag set and no-op callbacks.
public val lambda270516918: @Composable () -> Unit =
    @Composable
    {
        val modifier = Modifier.fillMaxWidth()
        val title = "list title"
        val userLabel = "User"
        var isChecked = true
        var isEnabled = true
        var followCount = 2
        var authorsCount = 3
        // remember keeps the same callback instance across recompositions, so the item receives an
        // unchanged lambda each time.
        var onClick = remember {
 {
}
        }
        // Discards its Boolean argument, so a check press never changes isChecked.
        var onCheckPress = remember {
 { _: Boolean ->
}
        }
        var onLongClick = remember {
 {
}
        }
        PeopleListAndUserItem(
            modifier,
            title,
            userLabel,
            isChecked,
            isEnabled,
            followCount,
            authorsCount,
            onClick,
            onCheckPress,
            onLongClick,
        )
    }

// Sample item with every flag cleared and no-op callbacks.
public val lambda124039073: @Composable () -> Unit =
    @Composable
    {
        val modifier = Modifier.fillMaxWidth()
        val title = "list title"
        val userLabel = "User"
        // These two false flags are the only difference from the first lambda.
        var isChecked = false
        var isEnabled = false
         var followCount = 2
        var authorsCount = 3
        var onClick = remember {
 {
}
        }
        var onCheckPress = remember {
 { _: Boolean ->
}
        }
        var onLongClick = remember {
 {
}
        }
        PeopleListAndUserItem(
            modifier,
            title,
            userLabel,
            isChecked,
            isEnabled,
            followCount,
            authorsCount,
            onClick,
            onCheckPress,
            onLongClick,
        )
    }
