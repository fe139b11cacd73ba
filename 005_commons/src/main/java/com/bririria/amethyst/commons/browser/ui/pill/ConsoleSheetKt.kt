/*
 * Holds three pre-built composable blocks for the console sheet's copy, clear and close icons.
 * Each one shows a MaterialSymbols glyph with a localized string and a fixed Modifier.size(20.dp).
 * As in the browser-pill set, each is created once under a fixed key and is invoked with a
 * Composer and a changed mask. The body runs or skips based on the low two bits of that mask, and
 * it opens a trace event only while tracing is active.
 */
package com.bririria.amethyst.commons.browser.ui.pill

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.IconKt
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.browser_pill_close
import com.bririria.amethyst.commons.resources.browser_pill_console_clear
import com.bririria.amethyst.commons.resources.browser_pill_console_copy
import com.bririria.amethyst.commons.ui.stringRes

// Shared, non-capturing composable lambdas used by ConsoleSheet.
internal object `ComposableSingletons$ConsoleSheetKt` {
    /**
     * The copy icon uses MaterialSymbols.contentCopy with the localized browser_pill_console_copy
     * string. Its size is set in the third argument through Modifier.size(20.dp), where the
     * browser-pill icons pass null. It passes 0L as the fourth argument instead of a theme color.
     */
    internal val `lambda$_669848454`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -669848454,
        false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C126@6351L47,126@6296L136:ConsoleSheet.kt#61y4q5")
            // A skipped body still has to call skipToGroupEnd below, so the composer's slot
            // position stays aligned with the stored groups.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) traceEventStart(
                    -669848454,
                    changed,
                    -1,
                    "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$ConsoleSheetKt.lambda\$-669848454.<anonymous> (ConsoleSheet.kt:126)",
                )
                IconKt.Icon_uDo3WH8(
                    MaterialSymbols.contentCopy,
                    stringRes(Res.string.browser_pill_console_copy, composer, 0),
                    Modifier.size(20.dp),
                    0L,
                    false,
                    composer,
                    384,
                    24,
                )
                if (isTraceInProgress()) traceEventEnd()
            } else {
                composer.skipToGroupEnd()
            }
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * The clear icon uses MaterialSymbols.delete with the localized browser_pill_console_clear
     * string. Apart from the symbol and the string, it shares the same size, flags and fourth
     * argument as the copy icon.
     */
    internal val `lambda$1455005425`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1455005425,
        false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C129@6599L48,129@6549L132:ConsoleSheet.kt#61y4q5")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) traceEventStart(
                    1455005425,
                    changed,
                    -1,
                    "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$ConsoleSheetKt.lambda\$1455005425.<anonymous> (ConsoleSheet.kt:129)",
                )
                IconKt.Icon_uDo3WH8(
                    MaterialSymbols.delete,
                    stringRes(Res.string.browser_pill_console_clear, composer, 0),
                    Modifier.size(20.dp),
                    0L,
                    false,
                    composer,
                    384,
                    24,
                )
                if (isTraceInProgress()) traceEventEnd()
            } else {
                composer.skipToGroupEnd()
            }
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Close icon for the sheet. It reuses the same browser_pill_close string as the pill's close
     * block but is a separate instance with its own key. It also adds a 20.dp size modifier, which
     * the pill version does not have.
     */
    internal val `lambda$_851332587`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -851332587,
        false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C133@6864L40,133@6815L123:ConsoleSheet.kt#61y4q5")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) traceEventStart(
                    -851332587,
                    changed,
                    -1,
                    "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$ConsoleSheetKt.lambda\$-851332587.<anonymous> (ConsoleSheet.kt:133)",
                )
                IconKt.Icon_uDo3WH8(
                    MaterialSymbols.close,
                    stringRes(Res.string.browser_pill_close, composer, 0),
                    Modifier.size(20.dp),
                    0L,
                    false,
                    composer,
                    384,
                    24,
                )
                if (isTraceInProgress()) traceEventEnd()
            } else {
                composer.skipToGroupEnd()
            }
        },
    ) as Function2<Composer, Int, Unit>
}
