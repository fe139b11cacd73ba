package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.marmotGroup.send

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.bririria.marmot.foundation.appEvents.MarmotPolls

/** What the poll sheet hands on: question, option labels, type and deadline (seconds, or none). */
class PollSubmission(
    val question: String,
    val labels: List<String>,
    val type: MarmotPolls.PollType,
    val endsAt: Long?,
)

/**
 * The poll sheet of a group chat: the question, 2 to 10 options (a blank row to add one, "×" to
 * remove), multiple choice, a deadline; "Send poll" only once [PollDraft.isReady].
 */
@Composable
internal fun PollSheet(
    suggestions: PollSuggestions?,
    now: () -> Long,
    onCancel: () -> Unit,
    onSend: (PollSubmission) -> Unit,
) {
    val draft = remember { PollDraft() }
    Column(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("New poll")
        DraftField(draft.question, "Question", draft, suggestions, draft.questionInvalid, "pollQuestion")
        draft.options.forEachIndexed { index, option ->
            LaunchedEffect(option) { snapshotFlow { option.state.text.toString() }.collect { draft.keepTrailingRow() } }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val error = draft.isInvalid(option) || draft.isDuplicate(option)
                Column(Modifier.weight(1f)) {
                    DraftField(option.state, if (draft.isTrailing(option)) "Add an option" else "Option ${index + 1}", draft, suggestions, error, "pollOption$index")
                    if (draft.isDuplicate(option)) Text("Same as another option")
                }
                if (draft.canRemove(option)) TextButton({ draft.remove(option) }) { Text("×") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { draft.multiple = !draft.multiple }) {
            Checkbox(draft.multiple, { draft.multiple = it })
            Text("Multiple choice")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(null to "No deadline", 3600L to "1 hour", 86400L to "1 day", 604800L to "1 week").forEach { (seconds, label) ->
                FilterChip(draft.deadline == seconds, { draft.deadline = seconds }, { Text(label) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onCancel) { Text("Cancel") }
            Button(
                onClick = {
                    val type = if (draft.multiple) MarmotPolls.PollType.MULTIPLE_CHOICE else MarmotPolls.PollType.SINGLE_CHOICE
                    onSend(PollSubmission(draft.questionText, draft.labels, type, draft.deadline?.let { now() + it }))
                },
                enabled = draft.isReady,
                modifier = Modifier.testTag("sendPoll"),
            ) { Text("Send poll") }
        }
    }
}

@Composable
private fun DraftField(
    state: TextFieldState,
    label: String,
    draft: PollDraft,
    suggestions: PollSuggestions?,
    isError: Boolean,
    tag: String,
) {
    LaunchedEffect(state) { snapshotFlow { state.text.toString() }.collect { if (draft.active === state) suggestions?.onEdited(state) } }
    OutlinedTextField(
        state = state,
        label = { Text(label) },
        isError = isError,
        modifier = Modifier.fillMaxWidth().testTag(tag).onFocusChanged { if (it.isFocused) draft.active = state },
    )
    if (draft.active === state && suggestions != null) {
        val users by suggestions.users.results.collectAsState()
        val emojis by suggestions.emojis.results.collectAsState()
        users.take(5).forEach { user -> Text(user.toBestDisplayName(), Modifier.clickable { suggestions.pickUser(state, user) }.padding(4.dp)) }
        emojis.take(5).forEach { emoji -> Text(":${emoji.code}:", Modifier.clickable { suggestions.pickEmoji(state, emoji) }.padding(4.dp)) }
    }
}
