/*
 * Holds ready-made composable content blocks for the browser pill: a close icon, a back-to-app
 * label, a text-reset label, two letter glyphs at 14.sp and 22.sp, site-settings and access-info
 * action icons, and two chevron icons. Each field is created once, when the object is first used,
 * by composableLambdaInstance with a fixed integer key. Nothing is captured from a call site, so
 * the same instance can be passed on every recomposition. Each body follows the same sequence:
 * record source information, decide whether to run or skip, optionally open a trace event, emit
 * its content, and close the trace.
 */
package com.bririria.amethyst.commons.browser.ui.pill

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bririria.amethyst.commons.browser.BrowserChrome
import com.bririria.amethyst.commons.icons.symbols.IconKt
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.browser_pill_back_to_app
import com.bririria.amethyst.commons.resources.browser_pill_close
import com.bririria.amethyst.commons.resources.browser_pill_text_reset
import com.bririria.amethyst.commons.ui.stringRes

// Shared, non-capturing composable lambdas used by BrowserPill.
internal object `ComposableSingletons$BrowserPillKt` {
    /**
     * Draws the close symbol with the localized browser_pill_close string as its second argument
     * and the theme's onSurfaceVariant color. The integer key passed first has to stay unique
     * among the keys in this object, because the runtime uses it to identify the group. The false
     * flag is composableLambdaInstance's tracked argument.
     */
    internal val `lambda$1892261082`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1892261082,
        false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C322@14828L40,322@14891L11,322@14779L141:BrowserPill.kt#61y4q5")
            // Only the low two bits of changed are tested here. For example, changed = 2 gives 2
            // and 3 = 2, so the first argument is false and the runtime may skip the body. changed
            // = 1 gives 1 and 3 = 1, which differs from 2, so the body runs. Bit 0 is also passed
            // on, so shouldExecute can still force execution.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                // The trace event opens only while a system trace is being recorded. The key and
                // changed value are passed in so that trace tooling can attribute the time to this
                // block.
                if (isTraceInProgress()) traceEventStart(
                    1892261082,
                    changed,
                    -1,
                    "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$BrowserPillKt.lambda\$1892261082.<anonymous> (BrowserPill.kt:322)",
                )
                IconKt.Icon_uDo3WH8(
                    MaterialSymbols.close,
                    stringRes(Res.string.browser_pill_close, composer, 0),
                    null,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    false,
                    composer,
                    0,
                    20,
                )
                // This call must pair with the traceEventStart above, under the same
                // isTraceInProgress check, so a trace never holds an open event.
                if (isTraceInProgress()) traceEventEnd()
            } else {
                // When the body is skipped, the composer must still move past this group's
                // existing slots. If it did not, later groups would read the wrong stored state.
                composer.skipToGroupEnd()
            }
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * The row content for the back-to-app button: one Text showing the localized
     * browser_pill_back_to_app string. It takes a RowScope receiver, so it has to be invoked
     * through the three-argument Function3 shape that the cast below fixes.
     */
    internal val `lambda$_422986869`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -422986869,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                sourceInformation(composer, "C352@16018L46,352@16013L52:BrowserPill.kt#61y4q5")
                // With a RowScope receiver, the mask 0x11 covers bit 0 together with the
                // receiver's change bit 4. For example, changed = 16 gives 16 and 0x11 = 16, so
                // the body may skip. changed = 17 gives 17, which is not 16, so it runs.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (isTraceInProgress()) traceEventStart(
                        -422986869,
                        changed,
                        -1,
                        "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$BrowserPillKt.lambda\$-422986869.<anonymous> (BrowserPill.kt:352)",
                    )
                    // Every styling argument is left unspecified or null here, so the text takes
                    // its appearance from the surrounding theme and LocalTextStyle. Only the
                    // string itself comes from this block.
                    Text(
                        stringRes(
                            Res.string.browser_pill_back_to_app,
                            composer,
                            0,
                        ),
                        null,
                        Color.Unspecified,
                        null,
                        androidx.compose.ui.unit.TextUnit.Unspecified,
                        null,
                        null,
                        null,
                        androidx.compose.ui.unit.TextUnit.Unspecified,
                        null,
                        null,
                        androidx.compose.ui.unit.TextUnit.Unspecified,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0,
                        0,
                        262142,
                    )
                    if (isTraceInProgress()) traceEventEnd()
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Shows the letter "A" at 14.sp with medium weight and 4.dp of top padding. The separate block
     * at 152 shows the same letter at 22.sp with no padding.
     */
    internal val `lambda$_601782842`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -601782842,
        false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C439@20311L100:BrowserPill.kt#61y4q5")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) traceEventStart(
                    -601782842,
                    changed,
                    -1,
                    "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$BrowserPillKt.lambda\$-601782842.<anonymous> (BrowserPill.kt:439)",
                )
                Text(
                    "A",
                    Modifier.padding(top = 4.dp),
                    Color.Unspecified,
                    null,
                    14.sp,
                    null,
                    FontWeight.Companion.Medium,
                    null,
                    TextUnit.Companion.Unspecified,
                    null,
                    null,
                    TextUnit.Companion.Unspecified,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    1597494,
                    0,
                    262060,
                )
                if (isTraceInProgress()) traceEventEnd()
            } else {
                composer.skipToGroupEnd()
            }
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Same letter as the 14.sp block at 109, but larger at 22.sp and without a modifier. The two
     * blocks differ only in fontSize and padding, so changing one does not change the other.
     */
    internal val `lambda$274100527`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        274100527,
        false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C453@21098L59:BrowserPill.kt#61y4q5")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) traceEventStart(
                    274100527,
                    changed,
                    -1,
                    "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$BrowserPillKt.lambda\$274100527.<anonymous> (BrowserPill.kt:453)",
                )
                Text(
                    text = "A",
                    modifier = null,
                    color = Color.Unspecified,
                    autoSize = null,
                    fontSize = 22.sp,
                    fontStyle = null,
                    fontWeight = FontWeight.Companion.Medium,
                    fontFamily = null,
                    letterSpacing = androidx.compose.ui.unit.TextUnit.Unspecified,
                    textDecoration = null,
                    textAlign = null,
                    lineHeight = androidx.compose.ui.unit.TextUnit.Unspecified,
                    overflow = 0,
                    softWrap = false,
                    maxLines = 0,
                    minLines = 0,
                    onTextLayout = null,
                    style = null,
                    composer = composer,
                    changed = 1597446,
                    changedSecondary = 0,
                    bitmask = 262062,
                )
                if (isTraceInProgress()) traceEventEnd()
            } else {
                composer.skipToGroupEnd()
            }
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Row content for the text-reset action: a single themed Text with the localized
     * browser_pill_text_reset string. Like the back-to-app label, it relies on the caller's
     * RowScope.
     */
    internal val `lambda$_340059472`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -340059472,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                sourceInformation(composer, "C463@21677L45,463@21672L51:BrowserPill.kt#61y4q5")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (isTraceInProgress()) traceEventStart(
                        -340059472,
                        changed,
                        -1,
                        "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$BrowserPillKt.lambda\$-340059472.<anonymous> (BrowserPill.kt:463)",
                    )
                    Text(
                        stringRes(Res.string.browser_pill_text_reset, composer, 0),
                        null,
                        Color.Unspecified,
                        null,
                        androidx.compose.ui.unit.TextUnit.Unspecified,
                        null,
                        null,
                        null,
                        androidx.compose.ui.unit.TextUnit.Unspecified,
                        null,
                        null,
                        androidx.compose.ui.unit.TextUnit.Unspecified,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0,
                        0,
                        262142,
                    )
                    if (isTraceInProgress()) traceEventEnd()
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Renders PillActionIcon for BrowserChrome.Action.SITE_SETTINGS at 22.dp in onSurfaceVariant,
     * with its fourth argument set to false. The ACCESS_INFO block at 298 differs in that flag and
     * in its color.
     */
    internal val `lambda$1551216966`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1551216966,
        false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C503@23523L11,503@23465L101:BrowserPill.kt#61y4q5")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) traceEventStart(
                    1551216966,
                    changed,
                    -1,
                    "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$BrowserPillKt.lambda\$1551216966.<anonymous> (BrowserPill.kt:503)",
                )
                PillActionIcon(
                    BrowserChrome.Action.SITE_SETTINGS,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    22.dp,
                    false,
                    null,
                    composer,
                    390,
                    24,
                )
                if (isTraceInProgress()) traceEventEnd()
            } else {
                composer.skipToGroupEnd()
            }
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * A trailing chevron-right icon for a row. It passes null as its second argument, whereas the
     * close icon passes a localized string there. It is tinted onSurfaceVariant.
     */
    internal val `lambda$1579318837`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1579318837,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                sourceInformation(composer, "C508@23993L11,508@23910L112:BrowserPill.kt#61y4q5")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (isTraceInProgress()) traceEventStart(
                        1579318837,
                        changed,
                        -1,
                        "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$BrowserPillKt.lambda\$1579318837.<anonymous> (BrowserPill.kt:508)",
                    )
                    IconKt.Icon_uDo3WH8(
                        MaterialSymbols.chevronRight,
                        null,
                        null,
                        MaterialTheme.colorScheme.onSurfaceVariant,
                        false,
                        composer,
                        48,
                        20,
                    )
                    if (isTraceInProgress()) traceEventEnd()
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Renders PillActionIcon for BrowserChrome.Action.ACCESS_INFO at 22.dp in onPrimaryContainer,
     * with its fourth argument set to true. Those two values are where it differs from the
     * SITE_SETTINGS block.
     */
    internal val `lambda$1380377509`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1380377509,
        false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C511@24182L11,511@24126L116:BrowserPill.kt#61y4q5")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) traceEventStart(
                    1380377509,
                    changed,
                    -1,
                    "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$BrowserPillKt.lambda\$1380377509.<anonymous> (BrowserPill.kt:511)",
                )
                PillActionIcon(
                    BrowserChrome.Action.ACCESS_INFO,
                    MaterialTheme.colorScheme.onPrimaryContainer,
                    22.dp,
                    true,
                    null,
                    composer,
                    3462,
                    16,
                )
                if (isTraceInProgress()) traceEventEnd()
            } else {
                composer.skipToGroupEnd()
            }
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Identical in content to the chevron block at 268, but it has its own key. Each use site
     * therefore gets a distinct group, and editing one block does not change the other.
     */
    internal val `lambda$1408479380`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1408479380,
            false,
            { _: RowScope, composer: Composer, changed: Int ->
                sourceInformation(composer, "C516@24667L11,516@24584L112:BrowserPill.kt#61y4q5")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (isTraceInProgress()) traceEventStart(
                        1408479380,
                        changed,
                        -1,
                        "com.bririria.amethyst.commons.browser.ui.pill.ComposableSingletons\$BrowserPillKt.lambda\$1408479380.<anonymous> (BrowserPill.kt:516)",
                    )
                    IconKt.Icon_uDo3WH8(
                        MaterialSymbols.chevronRight,
                        null,
                        null,
                        MaterialTheme.colorScheme.onSurfaceVariant,
                        false,
                        composer,
                        48,
                        20,
                    )
                    if (isTraceInProgress()) traceEventEnd()
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as Function3<RowScope, Composer, Int, Unit>
}
