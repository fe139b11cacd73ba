package com.bririria.amethyst.commons.ui.screen.loggedIn.relays

import androidx.compose.runtime.Composable
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.unknown_kind_title
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.quartz.kinds.KindNames

/** The kind's name from the NIPs, else "Kind N". */
@Composable
fun kindName(kind: Int): String = KindNames.infoFor(kind)?.name ?: stringRes(Res.string.unknown_kind_title, kind)

/** [kindName] outside composition, e.g. for a consent prompt's summary. */
suspend fun kindNameFor(kind: Int): String = KindNames.infoFor(kind)?.name ?: com.bririria.amethyst.commons.ui.loadStringRes(Res.string.unknown_kind_title, kind)
