/*
 * Holds ready-built composable lambdas as fields of one object, so each is created once and reused
 * wherever it is passed. The HiddenNote ones get fixed inputs: an empty report set, a mock account
 * view model, an empty navigator and a callback that does nothing.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.show_anyway
import com.bririria.amethyst.commons.ui.navigation.navs.EmptyNav
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.mockAccountViewModel
import kotlinx.collections.immutable.persistentSetOf

// Shared composable lambdas used by the blank/hidden note previews and buttons
internal object ComposableSingletonsBlankNote {
  internal val lambda1289512227: @Composable () -> Unit =
    @Composable { BlankNote() }

  /**
   * The RowScope receiver lets this label fill a Row-based content slot, such as a button body.
   */
  internal val lambda161120644: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringRes(Res.string.show_anyway)) }

  internal val lambda647139557: @Composable () -> Unit =
    @Composable {
      // Unacceptable case, with makeItShort true and nowPadding 8.
      HiddenNote(
        reports = persistentSetOf(),
        isAcceptable = false,
        accountViewModel = mockAccountViewModel(),
        nav = EmptyNav(),
        makeItShort = true,
        nowPadding = 8,
        isHiddenFor = { },
      )
    }

  internal val lambda896430709: @Composable () -> Unit =
    @Composable {
      // Acceptable case; makeItShort and nowPadding are left out, so HiddenNote's defaults apply.
      HiddenNote(
        reports = persistentSetOf(),
        isAcceptable = true,
        accountViewModel = mockAccountViewModel(),
        nav = EmptyNav(),
        isHiddenFor = { },
      )
    }

  /**
   * Same label text as the earlier RowScope lambda, held as a separate instance.
   */
  internal val lambda1036422723: @Composable RowScope.() -> Unit =
    @Composable { Text(text = stringRes(Res.string.show_anyway)) }

  /**
   * The empty trailing lambda fills HiddenNoteByMe's last parameter.
   */
  internal val lambda2116284892: @Composable () -> Unit =
    @Composable { HiddenNoteByMe { } }
}
