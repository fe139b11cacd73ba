package com.bririria.amethyst.commons.ui.screen.loggedIn.emojipacks.display

/** The badge atop the emoji import dialog: before an import, after one that added emojis, or after one that added none. */
enum class HeroKind { IMPORT, SUCCESS, NOTHING_ADDED }
