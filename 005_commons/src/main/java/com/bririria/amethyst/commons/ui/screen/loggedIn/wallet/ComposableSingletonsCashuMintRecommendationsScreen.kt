/*
 * Keeps Compose UI fragments for the Cashu mint recommendations screen as values in a single
 * object, so each lambda is built once and the same instance is reused wherever it is referenced.
 * Each value is a @Composable lambda that shows localized text or icons through stringRes, or
 * calls the screen's row, list and hint composables with fixed arguments. Lambdas with a
 * LazyItemScope, RowScope or ColumnScope receiver can only be invoked inside a matching scope.
 * Every callback passed here is an empty lambda, so taps in these fragments have no effect.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.back
import com.bririria.amethyst.commons.resources.cancel
import com.bririria.amethyst.commons.resources.cashu_settings_add_recommendation
import com.bririria.amethyst.commons.resources.cashu_settings_delete_confirm_title
import com.bririria.amethyst.commons.resources.cashu_settings_delete_recommendation
import com.bririria.amethyst.commons.resources.cashu_settings_my_recommendations
import com.bririria.amethyst.commons.resources.cashu_settings_no_recommendations
import com.bririria.amethyst.commons.ui.stringRes

/**
 * Being internal, these values are visible only within this module.
 */
internal object ComposableSingletonsCashuMintRecommendationsScreen {
    val `lambda$1255823195` =
        @Composable
        { Text(text = stringRes(Res.string.cashu_settings_my_recommendations)) }

    val `lambda$-1089064261` =
        @Composable
        { Icon(MaterialSymbols.AutoMirrored.ArrowBack, stringRes(Res.string.back)) }

    /**
     * The LazyItemScope receiver means this 8 dp gap is meant to be emitted as an item of a lazy
     * list.
     */
    val `lambda$-1566273163`: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(8.dp))
        }

    /**
     * Shows the same hint as lambda$64729261, but as a lazy list item so it can sit in the list
     * body.
     */
    val `lambda$530077114`: @Composable LazyItemScope.() -> Unit =
        {
            // No recommendations yet
            EmptyRecommendationsHint()
        }

    /**
     * Gives a 24 dp vertical gap between lazy list items.
     */
    val `lambda$-745285827`: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(24.dp))
        }

    /**
     * The RowScope receiver fits a Material3 button content slot, whose children are laid out in a
     * row.
     */
    val `lambda$-1899142639`: @Composable RowScope.() -> Unit =
        {
            Text(stringRes(Res.string.cashu_settings_delete_recommendation))
        }

    val `lambda$-1972727217`: @Composable RowScope.() -> Unit =
        {
            Text(stringRes(Res.string.cancel))
        }

    /**
     * Shows the title text for the delete confirmation.
     */
    val `lambda$-1267356054` =
        @Composable
        {
            Text(stringRes(Res.string.cashu_settings_delete_confirm_title))
        }

    val `lambda$87375796` =
        @Composable
        {
            Text(stringRes(Res.string.cashu_settings_add_recommendation))
        }

    val `lambda$263704053` =
        @Composable
        {
            Text("https://mint.example.com")
        }

    /**
     * The padding applies 16 dp on every side, and onSurfaceVariant with bodyMedium makes the
     * empty-list message read as secondary text.
     */
    val `lambda$-1212050662`: @Composable ColumnScope.() -> Unit =
        {
            Text(
                text = stringRes(Res.string.cashu_settings_no_recommendations),
                modifier = Modifier.padding(all = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    /**
     * The icon is 20 dp and tinted with the theme error colour. Its content description reuses the
     * delete label, so accessibility services announce the action.
     */
    val `lambda$-1580113720` =
        @Composable
        {
            Icon(
                symbol = MaterialSymbols.Delete,
                contentDescription = stringRes(Res.string.cashu_settings_delete_recommendation),
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.error,
            )
        }

    val `lambda$64729261` =
        @Composable
        {
            EmptyRecommendationsHint()
        }

    /**
     * Shows the add row in its empty state: a blank URL with isValidated false.
     */
    val `lambda$-2001696746` =
        @Composable
        {
            AddRecommendationRow(
                mintUrl = "",
                onAddChange = {},
                isValidated = false,
                onAdd = {},
            )
        }

    /**
     * Shows the add row with a URL filled in and isValidated true, the opposite state to
     * lambda$-2001696746.
     */
    val `lambda$540465514` =
        @Composable
        {
            AddRecommendationRow(
                mintUrl = "https://mint.minibits.cash",
                onAddChange = {},
                isValidated = true,
                onAdd = {},
            )
        }

    /**
     * Passes three fixed URLs to the suggestion list; onPick ignores whichever one is chosen.
     */
    val `lambda$748017062` =
        @Composable
        {
            RecommendationSuggestionList(
                urls = listOf(
                    "https://mint.minibits.cash/bitcoin",
                    "https://mint.coinos.io",
                    "https://nutmix.cash",
                ),
                onPick = {},
            )
        }

    /**
     * Builds a recommendation row from a URL alone, with no second text argument.
     */
    val `lambda$-951364958` =
        @Composable
        {
            RecommendationRow(
                summary = fakeRecommendation("https://mint.minibits.cash/bitcoin"),
                onDelete = {},
            )
        }

    /**
     * Same as lambda$-951364958, but fakeRecommendation also gets a text argument, so the row is
     * shown with extra text.
     */
    val `lambda$-1201018492` =
        @Composable
        {
            RecommendationRow(
                summary = fakeRecommendation("https://mint.coinos.io", "Fast and reliable, been using for months."),
                onDelete = {},
            )
        }
}
