package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

/** What the privacy-lock password dialog is for. */
enum class PasswordDialogMode {
    /** Setting a first password. */
    Set,

    /** Replacing the password (asks for the current one). */
    Change,

    /** Checking the password before a protected action. */
    Confirm,

    /** Removing the password (asks for the current one). */
    Remove,
}
