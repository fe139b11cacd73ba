/*
 * Holds fixed composable lambdas that render BlankNote, HiddenNote and HiddenNoteByMe with empty
 * report sets, no-op callbacks, mockAccountViewModel and EmptyNav, plus two RowScope lambdas that
 * show the show_anyway string. Each value is built once when the object is initialized, so callers
 * share the same lambda instance.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import kotlinx.collections.immutable.persistentSetOf
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.show_anyway
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel

object ComposableSingletonsBlankNote {
  internal val `lambda$-1289512227` =
    @androidx.compose.runtime.Composable
    { BlankNote() }

  internal val `lambda$896430709` =
    @androidx.compose.runtime.Composable {
      HiddenNote(
        reports = persistentSetOf(),
        isAcceptable = true,
        accountViewModel = mockAccountViewModel(),
        openHiddenNote = {},
        nav = EmptyNav(),
      )
    }

  /**
   * Differs from the previous HiddenNote lambda only by isAcceptable false, isQuote true and
   * quotesLeft set to 8.
   */
  internal val `lambda$647139557` =
    @androidx.compose.runtime.Composable {
      HiddenNote(
        reports = persistentSetOf(),
        isAcceptable = false,
        accountViewModel = mockAccountViewModel(),
        openHiddenNote = {},
        nav = EmptyNav(),
        isQuote = true,
        quotesLeft = 8,
      )
    }

  /**
   * The RowScope receiver means it can only be invoked where a RowScope is available; stringRes
   * resolves the text each time it composes.
   */
  internal val `lambda$-1036422723`: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    {
      Text(
        text = stringRes(Res.string.show_anyway),
      )
    }

  internal val `lambda$-2116284892` =
    @androidx.compose.runtime.Composable {
      HiddenNoteByMe(showHiddenNote = {})
    }

  /**
   * Same content as the other RowScope lambda, but held as a separate instance.
   */
  internal val `lambda$-161120644`: @androidx.compose.runtime.Composable RowScope.() -> Unit =
    {
      Text(
        text = stringRes(Res.string.show_anyway),
      )
    }
}
