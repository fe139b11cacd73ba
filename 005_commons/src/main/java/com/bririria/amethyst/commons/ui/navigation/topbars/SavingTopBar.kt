package com.bririria.amethyst.commons.ui.navigation.topbars

import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** The top bar of an editor: [onCancel] leaves without saving, [onPost] saves what was edited. */
@Composable
fun SavingTopBar(
    title: StringResource,
    onCancel: () -> Unit,
    onPost: () -> Unit,
) {
    TopAppBar(
        title = { Text(stringResource(title), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onCancel) {
                Icon(MaterialSymbols.Close, contentDescription = "Cancel")
            }
        },
        actions = {
            IconButton(onClick = onPost) {
                Icon(MaterialSymbols.Save, contentDescription = "Save", tint = MaterialTheme.colorScheme.primary)
            }
        },
    )
}
