/*
 * Holds fixed composable content pieces for the browser pill UI: a close icon, button labels, two
 * letter glyphs at different sizes, three action icons and three trailing chevrons. Each is a val
 * on an object, so it is built once when the object first loads, and every caller gets the same
 * lambda instance. The ones with a RowScope receiver fit Row-scoped content slots; the others take
 * no receiver.
 */
package com.bririria.amethyst.commons.browser.ui.pill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bririria.amethyst.commons.browser.BrowserChrome
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.browser_pill_back_to_app
import com.bririria.amethyst.commons.resources.browser_pill_close
import com.bririria.amethyst.commons.resources.browser_pill_text_reset
import com.bririria.amethyst.commons.ui.stringRes

internal object ComposableSingletons {
  /**
   * The content description comes from a string resource, so screen readers announce the close
   * action.
   */
  val `lambda-1`: @Composable () -> Unit = {
    Icon(
      symbol = MaterialSymbols.Close,
      contentDescription = Res.string.browser_pill_close.stringRes(),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * Label text for the back-to-app action, resolved from resources at composition time.
   */
  val `lambda-2`: @Composable RowScope.() -> Unit = {
    Text(text = Res.string.browser_pill_back_to_app.stringRes())
  }

  /**
   * Smaller of two letter glyphs (14sp against 22sp in lambda-4); the 4dp top padding moves it
   * lower than the larger one.
   */
  val `lambda-3`: @Composable () -> Unit = {
    Text(text = "A", fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp))
  }

  val `lambda-4`: @Composable () -> Unit = {
    Text(text = "A", fontSize = 22.sp, fontWeight = FontWeight.Medium)
  }

  val `lambda-5`: @Composable RowScope.() -> Unit = {
    Text(text = Res.string.browser_pill_text_reset.stringRes())
  }

  /**
   * Site settings and site data (lambda-8) share the same onSurfaceVariant tint and 22dp size.
   */
  val `lambda-6`: @Composable () -> Unit = {
    PillActionIcon(
      action = BrowserChrome.Action.SITE_SETTINGS,
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
      size = 22.dp,
    )
  }

  /**
   * A null content description leaves this chevron out of accessibility, as it adds no action of
   * its own; lambda-9 and lambda-11 do the same.
   */
  val `lambda-7`: @Composable RowScope.() -> Unit = {
    Icon(symbol = MaterialSymbols.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  val `lambda-8`: @Composable () -> Unit = {
    PillActionIcon(
      action = BrowserChrome.Action.SITE_DATA,
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
      size = 22.dp,
    )
  }

  val `lambda-9`: @Composable RowScope.() -> Unit = {
    Icon(symbol = MaterialSymbols.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * Unlike the other two action icons, this one uses the onPrimaryContainer tint and sets
   * fadeEdges.
   */
  val `lambda-10`: @Composable () -> Unit = {
    PillActionIcon(
      action = BrowserChrome.Action.ACCESS_INFO,
      tint = MaterialTheme.colorScheme.onPrimaryContainer,
      size = 22.dp,
      fadeEdges = true,
    )
  }

  val `lambda-11`: @Composable RowScope.() -> Unit = {
    Icon(symbol = MaterialSymbols.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
