package com.bririria.amethyst.commons.model

/** Which spell checker the text fields use. */
enum class SpellCheckType {
    /** No spell checking. */
    OFF,

    /** The dictionary bundled with the app. */
    BUILT_IN,

    /** The system's checker where there is one, else the bundled dictionary. */
    AUTOMATIC,
}
