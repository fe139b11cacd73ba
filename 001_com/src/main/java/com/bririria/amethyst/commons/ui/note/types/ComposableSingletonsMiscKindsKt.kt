/*
 * Holds two composable lambdas for kind cards: one shows a labeled field with a formatted time,
 * and the other shows a meta row with a single pending label.
 */
package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.kc_misc_ots_pending
import com.bririria.amethyst.commons.resources.kc_misc_ots_proven_before
import com.bririria.amethyst.commons.ui.stringRes

public object `ComposableSingletons$MiscKindsKt` {
  /**
   * Passes time unchanged to formatSeconds to build the field's value text.
   */
  internal val `lambda$2089561591`:
      @Composable
      (
      @ParameterName(name = "time") Long
  ) -> Unit = { time: Long ->
    KindCardField(stringRes(Res.string.kc_misc_ots_proven_before), formatSeconds(time))
  }

  /**
   * Takes no input, so the meta list always holds exactly one entry.
   */
  internal val `lambda$-1250690246`: @Composable () -> Unit = {
    KindCardMeta(listOf(stringRes(Res.string.kc_misc_ots_pending)))
  }
}
