/*
 * Forwards each UserInfo a flow emits into a produceState scope by assigning it as the state's
 * value, so the state tracks the latest emission.
 */
package com.bririria.amethyst.desktop.ui.note

import androidx.compose.runtime.ProduceStateScope
import com.bririria.amethyst.commons.model.nip01Core.UserInfo
import kotlinx.coroutines.flow.FlowCollector

private class QuotedNoteAuthorCollector<T>(
    private val produceStateScope: ProduceStateScope<T>,
) : FlowCollector<UserInfo> {
    override suspend fun emit(value: UserInfo) {
        produceStateScope.value = value as T
    }
}
