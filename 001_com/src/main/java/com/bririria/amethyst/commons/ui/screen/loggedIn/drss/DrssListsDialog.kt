package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import com.bririria.quartz.nip01Core.core.Address

/** Each in-screen dialog carries the fields its composable needs; only one dialog
 * exists at a time. The [PickFolder] variant holds the callback that receives the
 * picked folder. */
sealed class DrssListsDialog {
    /**
     * initial seeds the text field, and onDone receives the entered string.
     */
    class Name(
        val initial: String,
        val onDone: (String) -> Unit,
    ) : DrssListsDialog()

    class Picture(
        val initial: String,
        val onDone: (String) -> Unit,
    ) : DrssListsDialog()

    class ConfirmDelete(
        val onConfirm: () -> Unit,
    ) : DrssListsDialog()

    /**
     * exclude travels with the dialog for the picker composable, and onPicked receives exactly one
     * Address.
     */
    class PickFolder(
        val exclude: Set<Address>,
        val onPicked: (Address) -> Unit,
    ) : DrssListsDialog()
}
