/*
 * Renders a form for creating or editing an agent persona, driven by an AgentPersonaEditViewModel
 * whose state flow supplies every field value and flag. Each input forwards edits straight to the
 * matching view-model handler, and the form re-renders from the collected state, so the composable
 * holds no form state of its own. The screen first obtains the view model under a key built from
 * account and slug, then binds it to the account, then observes its state. Saving is delegated to
 * the view model along with a callback that pops navigation. Three file-level suggestion lists
 * feed the free-form dropdowns.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.buzz

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.bririria.amethyst.commons.buzz.AgentPersonaEditViewModel
import com.bririria.amethyst.commons.buzz.ui.EditableSuggestDropdown
import com.bririria.amethyst.commons.buzz.ui.DropdownOption
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.buzz_persona_avatar_url
import com.bririria.amethyst.commons.resources.buzz_persona_description
import com.bririria.amethyst.commons.resources.buzz_persona_description_help
import com.bririria.amethyst.commons.resources.buzz_persona_display_name
import com.bririria.amethyst.commons.resources.buzz_persona_new_title
import com.bririria.amethyst.commons.resources.buzz_persona_edit_title
import com.bririria.amethyst.commons.resources.buzz_persona_publishing
import com.bririria.amethyst.commons.resources.buzz_persona_publish
import com.bririria.amethyst.commons.resources.buzz_persona_model
import com.bririria.amethyst.commons.resources.buzz_persona_provider
import com.bririria.amethyst.commons.resources.buzz_persona_runtime
import com.bririria.amethyst.commons.resources.buzz_persona_shared
import com.bririria.amethyst.commons.resources.buzz_persona_shared_help
import com.bririria.amethyst.commons.resources.buzz_persona_slug
import com.bririria.amethyst.commons.resources.buzz_persona_slug_help
import com.bririria.amethyst.commons.resources.buzz_persona_system_prompt
import com.bririria.amethyst.commons.resources.buzz_persona_thread_sessions
import com.bririria.amethyst.commons.resources.buzz_persona_thread_sessions_help
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.components.rememberViewModel
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.note.creators.contentWarning.SettingSwitchItem
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/**
 * Persona create/edit page.
 *
 * A null [slug] creates a new persona; otherwise the persona addressed by [slug] is edited,
 * and the slug field is disabled while the state reports it as locked.
 *
 * Model // Provider // Runtime are free-form fields with optional quick-pick suggestions,
 * so a user can type any model/provider/runtime id while common values stay selectable.
 */
@Composable
fun AgentPersonaEditScreen(
    slug: String?,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // The account's public key goes into the view-model key, so two accounts editing the same slug
    // do not share one key.
    val pubkey = accountViewModel.account.userProfile().pubkeyHex
    // The key joins pubkey and slug, with "new" when slug is null: pubkey abc editing slug helper
    // gives "PersonaEdit-abc-helper", and creating gives "PersonaEdit-abc-new".
    val viewModel: AgentPersonaEditViewModel =
        rememberViewModel("PersonaEdit-$pubkey-${slug ?: "new"}") {
            AgentPersonaEditViewModel()
        }
    // This call sits in the composable body, so it runs on every recomposition rather than once,
    // and bind is reached repeatedly with the same account and slug.
    viewModel.bind(accountViewModel.account, slug)
    // Delegating with by makes each state.x read below a snapshot read, so any new state emitted
    // by the view model recomposes the form; collection follows the lifecycle and pauses while the
    // screen is not started.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The title follows the slug argument, not the view-model state, so it cannot change while the
    // screen is shown.
    val title = if (slug == null) stringRes(Res.string.buzz_persona_new_title) else stringRes(Res.string.buzz_persona_edit_title)

    // The modifier order matters: Scaffold padding comes first so content clears the top bar, and
    // the 16dp padding comes after verticalScroll so it scrolls with the fields.
    Scaffold(
        topBar = {
            TopBarWithBackButton(
                caption = title,
                nav = nav,
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The field shows state.slug rather than the typed text, so whatever onSlugChange
            // stores is what the user sees.
            OutlinedTextField(
                value = state.slug,
                onValueChange = viewModel::onSlugChange,
                enabled = !state.slugLocked,
                label = { Text(stringRes(Res.string.buzz_persona_slug)) },
                supportingText = { Text(stringRes(Res.string.buzz_persona_slug_help)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = state.displayName,
                onValueChange = viewModel::onDisplayNameChange,
                label = { Text(stringRes(Res.string.buzz_persona_display_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Not single-line, so the prompt can hold line breaks; minLines only sets the starting
            // height of three lines.
            OutlinedTextField(
                value = state.systemPrompt,
                onValueChange = viewModel::onSystemPromptChange,
                label = { Text(stringRes(Res.string.buzz_persona_system_prompt)) },
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )

            // The dropdowns take a resolved label string and accept any typed value, while the
            // option lists only offer shortcuts.
            EditableSuggestDropdown(
                value = state.model,
                onValueChange = viewModel::onModelChange,
                label = stringRes(Res.string.buzz_persona_model),
                options = MODEL_OPTIONS,
            )
            EditableSuggestDropdown(
                value = state.provider,
                onValueChange = viewModel::onProviderChange,
                label = stringRes(Res.string.buzz_persona_provider),
                options = PROVIDER_OPTIONS,
            )
            EditableSuggestDropdown(
                value = state.runtime,
                onValueChange = viewModel::onRuntimeChange,
                label = stringRes(Res.string.buzz_persona_runtime),
                options = RUNTIME_OPTIONS,
            )

            // The avatar URL is kept as plain text here, and any checking of it is left to the
            // view model.
            OutlinedTextField(
                value = state.avatarUrl,
                onValueChange = viewModel::onAvatarUrlChange,
                label = { Text(stringRes(Res.string.buzz_persona_avatar_url)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The description starts two lines tall and can grow, with help text shown beneath it.
            OutlinedTextField(
                value = state.description,
                onValueChange = viewModel::onDescriptionChange,
                label = { Text(stringRes(Res.string.buzz_persona_description)) },
                supportingText = { Text(stringRes(Res.string.buzz_persona_description_help)) },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )

            // SettingSwitchItem receives resource ids, not resolved strings, unlike the text
            // fields above.
            SettingSwitchItem(
                modifier = Modifier.fillMaxWidth(),
                checked = state.shared,
                onCheckedChange = viewModel::onSharedChange,
                title = Res.string.buzz_persona_shared,
                description = Res.string.buzz_persona_shared_help,
            )
            // This switch mirrors state.threadSessions and reports each toggle to
            // onThreadSessionsChange.
            SettingSwitchItem(
                modifier = Modifier.fillMaxWidth(),
                checked = state.threadSessions,
                onCheckedChange = viewModel::onThreadSessionsChange,
                title = Res.string.buzz_persona_thread_sessions,
                description = Res.string.buzz_persona_thread_sessions_help,
            )

            // The error line is shown only when the state carries a non-null message, just above
            // the publish button.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }

            // Whether the button can be pressed is decided wholly by state.canSave. The click
            // passes nav.popBack to save as a callback rather than popping here, so when the
            // screen closes is up to the view model.
            Button(
                onClick = { viewModel.save { nav.popBack() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.canSave,
            ) {
                // The label reads isSaving separately from canSave, so the text can show
                // publishing whatever the button's enabled state.
                Text(
                    if (state.isSaving) {
                        stringRes(Res.string.buzz_persona_publishing)
                    } else {
                        stringRes(Res.string.buzz_persona_publish)
                    },
                )
            }
        }
    }
}

// Quick-pick suggestion values for the three free-form fields (model | provider | runtime).
// These are convenience lists, not an exhaustive enum — the field accepts any typed id.

private val MODEL_OPTIONS =
    listOf(
        "claude-opus-4-8",
        "claude-opus-4",
        "claude-sonnet-4-5",
        "claude-haiku-4-5",
        "gpt-4o",
        "gpt-4.1",
        "o3",
        "gemini-2.5-pro",
        "gemini-2.5-flash",
        "llama-3.3-70b",
    ).map { DropdownOption(it) }

/**
 * Like MODEL_OPTIONS, each file-level list is wrapped into DropdownOption values once when it is
 * first set up, and the same list is reused on every recomposition.
 */
private val PROVIDER_OPTIONS =
    listOf(
        "anthropic",
        "openai",
        "google",
        "groq",
        "openrouter",
        "ollama",
        "bedrock",
        "azure",
    ).map { DropdownOption(it) }

/**
 * This is the shortest of the three suggestion lists, and a runtime outside it can still be typed
 * in.
 */
private val RUNTIME_OPTIONS =
    listOf(
        "goose",
        "claude-code",
        "custom",
    ).map { DropdownOption(it) }
