/*
 * Holds shared dimensions, font sizes, modifiers and shapes so that screens reuse one value
 * instead of repeating literals. The modifiers are built once, when the file loads, and can be
 * chained onto others because Compose modifiers are immutable. Several values exist under both a
 * capitalised and a lower-case name that hold the same object.
 */
package com.bririria.amethyst.commons.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The lower-case spellings below are the same values as the capitalised ones the other screens use. */
val Size5dp = 5.dp
/**
 * The JvmName keeps this getter apart from the one for Size5dp: both would otherwise compile to
 * getSize5dp, because the getter name capitalises the first letter either way. The same holds for
 * the other lower-case twins.
 */
@get:JvmName("size5dpLower")
val size5dp = Size5dp
val size10dp = 10.dp
val size18dp = 18.dp
val size24dp = 24.dp
val size25dp = 25.dp
val size75dp = 75.dp
val chatSize34dp = 34.dp

val DividerThickness = 0.25.dp
@get:JvmName("dividerThicknessLower")
val dividerThickness = DividerThickness

val font10SP = 10.sp
val font12SP = 12.sp

val size14Modifier = Modifier.size(14.dp)
val size15Modifier = Modifier.size(15.dp)
val size18Modifier = Modifier.size(18.dp)
val Size20Modifier = Modifier.size(20.dp)
@get:JvmName("size20ModifierLower")
val size20Modifier = Size20Modifier
val Size22Modifier = Modifier.size(22.dp)

@get:JvmName("size22ModifierLower")
val size22Modifier = Size22Modifier
val size26Modifier = Modifier.size(26.dp)
val size35Modifier = Modifier.size(35.dp)
val mediumRelayIconModifier = Modifier.size(20.dp)
val widthAuthorPictureModifier = Modifier.width(55.dp)

val StdVertSpacer = Modifier.height(5.dp)
val stdHorzSpacer = Modifier.width(5.dp)
val stdStartPadding = Modifier.padding(start = 10.dp)
val chatStdPadding = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)

/** The most a chat's user-suggestion list grows before it scrolls. */
val suggestionListDefaultHeightChat = Modifier.heightIn(max = 200.dp)

/** Space around a feed's content. */
val FeedPadding = PaddingValues(top = 10.dp, bottom = 10.dp)

/**
 * replyModifier in the colours file uses this shape for both the clip and the border of quoted
 * events, so changing the radius changes both.
 */
val QuoteBorder = RoundedCornerShape(15.dp)
@get:JvmName("quoteBorderLower")
val quoteBorder = QuoteBorder
val buttonBorder = RoundedCornerShape(20.dp)
val smallBorder = RoundedCornerShape(7.dp)
