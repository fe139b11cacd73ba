/*
 * Holds composable lambdas for the user settings screen: labels read from string resources, search
 * and add icons, a delete icon in the theme's error color, and a button body that pairs an icon
 * with text. Each is built once, on first access to the object, and then reused. String lookups
 * run only when a lambda is invoked.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.add_language
import com.bririria.amethyst.commons.resources.add_language_pair
import com.bririria.amethyst.commons.resources.delete_preference
import com.bririria.amethyst.commons.resources.search_languages
import com.bririria.amethyst.commons.ui.stringRes

/** Internal use only */
internal object ComposableSingletonsUserSettingsScreen {
    val searchLanguagesLabel: @Composable () -> Unit = @Composable {
        Text(stringRes(Res.string.search_languages))
    }
    /**
     * Sized with InputChipDefaults.IconSize to fit an input chip's icon slot; the null description
     * gives the icon no accessibility text.
     */
    val addLanguageChipIcon: @Composable () -> Unit = @Composable {
        Icon(
            symbol = MaterialSymbols.add,
            contentDescription = null,
            modifier = Modifier.size(InputChipDefaults.IconSize),
        )
    }
    val searchIcon: @Composable () -> Unit = @Composable {
        Icon(
            symbol = MaterialSymbols.search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
    /**
     * The only icon here with a spoken description, read from resources before drawing; its tint
     * comes from the current MaterialTheme, so it follows theme changes.
     */
    val deletePreferenceIcon: @Composable () -> Unit = @Composable {
        val deletePreferenceDescription = stringRes(Res.string.delete_preference)
        Icon(
            symbol = MaterialSymbols.delete,
            contentDescription = deletePreferenceDescription,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }
    /**
     * Needs a RowScope receiver, so the icon, the 4 dp gap and the label sit side by side in one
     * row.
     */
    val addLanguagePairButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            symbol = MaterialSymbols.add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(stringRes(Res.string.add_language_pair))
    }
    val addLanguageLabel: @Composable () -> Unit = @Composable {
        Text(stringRes(Res.string.add_language))
    }
}
