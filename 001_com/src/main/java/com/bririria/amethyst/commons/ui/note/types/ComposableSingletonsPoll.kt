package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.poll_submit

/** Empty content slot; renders nothing. */
val pollEmptyContent: @Composable () -> Unit = {
}

/** Empty placeholder slot; renders nothing. */
val pollPlaceholderContent: @Composable () -> Unit = {
}

/** Submit button label inside the poll. */
val pollSubmitButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        com.bririria.amethyst.commons.ui
            .stringRes(Res.string.poll_submit),
    )
}

/** Per-user slot of the poll card; renders nothing. */
val pollRowUserContent: @Composable RowScope.(user: User) -> Unit = {
}

/** Per-option label inside the poll card. */
val pollOptionLabel: @Composable ColumnScope.(pollRecordId: String, label: String) -> Unit = { _, label ->
    Text(label)
}

/** Second per-user slot of the poll card; renders nothing. */
val pollRowUserContentAlt: @Composable RowScope.(user: User) -> Unit = {
}

/** Second per-option label of the poll card. */
val pollOptionLabelAlt: @Composable ColumnScope.(pollRecordId: String, label: String) -> Unit = { _, label ->
    Text(label)
}
