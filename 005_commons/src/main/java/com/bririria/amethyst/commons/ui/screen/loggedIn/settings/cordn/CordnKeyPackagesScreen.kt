/*
 * Renders a settings screen that lists, for each coordinator in the account's CORDN runtime, the
 * key packages it holds, and lets the user rotate them, publish a last-resort package, discard
 * packages this device cannot open, or withdraw all of them. The top-level screen reads the
 * runtime from the account and shows an empty state when it is absent. Otherwise it collects the
 * runtime's coordinator list and renders one block per coordinator. Each block keeps its own rows,
 * busy flag and error, loads rows on entry, and reloads after every mutating runtime call so the
 * summary matches what the runtime reports.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.settings.cordn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bririria.amethyst.commons.cordn.CoordinatorConfig
import com.bririria.amethyst.commons.cordn.ui.SettingsFormBlock
import com.bririria.amethyst.commons.model.cordn.CordnKeyPackageRow
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cordn_coordinators_none
import com.bririria.amethyst.commons.resources.cordn_group_unavailable
import com.bririria.amethyst.commons.resources.cordn_group_unavailable_detail
import com.bririria.amethyst.commons.resources.cordn_keypackages_discard_orphans
import com.bririria.amethyst.commons.resources.cordn_keypackages_disclosure
import com.bririria.amethyst.commons.resources.cordn_keypackages_explainer
import com.bririria.amethyst.commons.resources.cordn_keypackages_failed
import com.bririria.amethyst.commons.resources.cordn_keypackages_last_resort_no
import com.bririria.amethyst.commons.resources.cordn_keypackages_last_resort_yes
import com.bririria.amethyst.commons.resources.cordn_keypackages_orphans
import com.bririria.amethyst.commons.resources.cordn_keypackages_orphans_body
import com.bririria.amethyst.commons.resources.cordn_keypackages_reset
import com.bririria.amethyst.commons.resources.cordn_keypackages_rotate
import com.bririria.amethyst.commons.resources.cordn_keypackages_rotate_last_resort
import com.bririria.amethyst.commons.resources.cordn_keypackages_section
import com.bririria.amethyst.commons.resources.cordn_keypackages_summary
import com.bririria.amethyst.commons.resources.cordn_keypackages_title
import com.bririria.amethyst.commons.resources.cordn_keypackages_topup_note
import com.bririria.amethyst.commons.ui.components.EmptyState
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.navigation.topbars.TopBarWithBackButton
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.screen.loggedIn.settings.SettingsSection
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import kotlinx.coroutines.launch

/**
 * "CORDN key packages" settings screen: for every CORDN coordinator, shows the KeyPackages
 * it holds and offers rotate, last-resort and reset actions.
 */
@Composable
fun CordnKeyPackagesScreen(
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // This is a plain property read, not collected state. A null runtime leaves only the
    // unavailable empty state inside the scaffold.
    val runtime: CordnRuntime? = accountViewModel.account.cordnRuntime
    Scaffold(
        topBar = {
            TopBarWithBackButton(
                stringRes(Res.string.cordn_keypackages_title),
                nav,
            )
        },
    ) { padding ->
        if (runtime == null) {
            EmptyState(
                title = stringRes(Res.string.cordn_group_unavailable),
                modifier = Modifier.padding(padding),
                subtitle = stringRes(Res.string.cordn_group_unavailable_detail),
            )
            // Leaves the content lambda early, so `runtime` is known to be non-null for everything
            // below.
            return@Scaffold
        }

        // Collection follows the lifecycle, and each new coordinator list recomposes the blocks
        // below.
        val coordinators by runtime.coordinators.collectAsStateWithLifecycle()

        // The scaffold padding is applied outside the scroll and the 16/12 dp padding inside it,
        // so the inner margins scroll with the content.
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                stringRes(Res.string.cordn_keypackages_explainer),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            SettingsSection(Res.string.cordn_keypackages_section) {
                SettingsFormBlock {
                    // With no coordinators configured, only a hint is shown and no per-coordinator
                    // loading starts.
                    if (coordinators.isEmpty()) {
                        Text(
                            stringRes(Res.string.cordn_coordinators_none),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        for ((index, coordinator) in coordinators.withIndex()) {
                            // A divider goes before every block except the first, so three
                            // coordinators get two dividers.
                            if (index > 0) HorizontalDivider()
                            CoordinatorKeyPackages(
                                coordinator = coordinator,
                                runtime = runtime,
                                accountViewModel = accountViewModel,
                                nav = nav,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one coordinator's key packages and actions. It owns a rows/busy/error state triple, and
 * every action follows the same pattern: set busy, call the runtime, reload, and show the
 * exception message or a generic failure text on error.
 */
@Composable
private fun CoordinatorKeyPackages(
    coordinator: CoordinatorConfig,
    runtime: CordnRuntime,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Coroutines launched from the buttons are tied to this block and are cancelled when it leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The loop gives these states no explicit key, so they are keyed on the public key: if a
    // different coordinator lands in this position, rows, busy and error all reset. A null `rows`
    // means no load has succeeded yet.
    var rows by remember(coordinator.pubKey) { mutableStateOf<List<CordnKeyPackageRow>?>(null) }
    var busy by remember(coordinator.pubKey) { mutableStateOf(false) }
    var error by remember(coordinator.pubKey) { mutableStateOf<String?>(null) }

    // This is resolved during composition so the catch blocks inside coroutines can use it when an
    // exception carries no message.
    val failed = stringRes(Res.string.cordn_keypackages_failed)

    // Clears any earlier error before fetching. On failure it leaves the previous `rows`
    // untouched, so an earlier list survives behind the error text. When called from an action,
    // its own finally clears `busy` before the action's finally does.
    suspend fun reload() {
        busy = true
        error = null
        try {
            rows = runtime.keyPackages(coordinator.pubKey)
        } catch (t: Exception) {
            error = t.message ?: failed
        } finally {
            busy = false
        }
    }

    // Runs the first load when the block enters composition. It runs again, cancelling any load
    // still in progress, whenever the coordinator's public key changes.
    LaunchedEffect(coordinator.pubKey) { reload() }

    // Identity row for the coordinator; it has no press handler.
    CoordinatorIdentityRow(
        coordinatorPubKey = coordinator.pubKey,
        label = coordinator.label,
        accountViewModel = accountViewModel,
        nav = nav,
        avatarSize = 24.dp,
    ) {}

    // While busy, the spinner replaces the summary and buttons, because the block below requires
    // `!busy`.
    if (busy) CircularProgressIndicator()
    // The value is copied to a local so the null check smart-casts, which a delegated `var` does
    // not allow.
    val err = error
    if (err != null) {
        Text(
            err,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
        )
    }

    // Once one load has succeeded, `current` stays non-null, even after later loads fail.
    val current = rows
    // If the very first load fails, only the identity row and the error text are visible, and
    // there is no button to retry.
    if (current != null && !busy) {
        // Last-resort packages are left out of the count, so 4 normal rows plus 1 last-resort row
        // give a summary of 4 with "last resort: yes". The count is passed both to pick the plural
        // form and as its format argument.
        val normal = current.count { !it.lastResort }
        val hasLastResort = current.any { it.lastResort }
        Text(
            pluralStringRes(Res.plurals.cordn_keypackages_summary, normal, normal),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            if (hasLastResort) stringRes(Res.string.cordn_keypackages_last_resort_yes)
            else stringRes(Res.string.cordn_keypackages_last_resort_no),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Packages this device cannot open.
        val orphans = current.filter { !it.openableHere }
        // The card appears only when at least one row cannot be opened on this device.
        if (orphans.isNotEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                ) {
                    Text(
                        pluralStringRes(Res.plurals.cordn_keypackages_orphans, orphans.size, orphans.size),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        stringRes(Res.string.cordn_keypackages_orphans_body),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(
                        onClick = {
                            scope.launch {
                                busy = true
                                try {
                                    // Withdraws only the orphan references captured at the last
                                    // composition, then reloads so the card disappears if they are
                                    // gone.
                                    runtime.withdrawKeyPackages(coordinator.pubKey, orphans.map { it.keyPackageRef })
                                    reload()
                                } catch (t: Exception) {
                                    error = t.message ?: failed
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    ) {
                        Text(stringRes(Res.string.cordn_keypackages_discard_orphans))
                    }
                }
            }
        }

        Text(
            stringRes(Res.string.cordn_keypackages_disclosure),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rotation is delegated entirely to the runtime, and the list is then refetched, so
            // the new counts come from the runtime rather than being computed here.
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        try {
                            runtime.rotateKeyPackages(coordinator.pubKey)
                            reload()
                        } catch (t: Exception) {
                            error = t.message ?: failed
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy,
            ) {
                Text(stringRes(Res.string.cordn_keypackages_rotate))
            }
            // This button is disabled once the loaded list already contains a last-resort row, so
            // the user can publish at most one from this screen until the list changes.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        busy = true
                        try {
                            runtime.publishLastResortKeyPackage(coordinator.pubKey)
                            reload()
                        } catch (t: Exception) {
                            error = t.message ?: failed
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && !hasLastResort,
            ) {
                Text(stringRes(Res.string.cordn_keypackages_rotate_last_resort))
            }
            // Reset appears only when rows exist. It withdraws every listed reference, including
            // last-resort and orphan ones, and then reloads.
            if (current.isNotEmpty()) {
                TextButton(
                    onClick = {
                        scope.launch {
                            busy = true
                            try {
                                runtime.withdrawKeyPackages(coordinator.pubKey, current.map { it.keyPackageRef })
                                reload()
                            } catch (t: Exception) {
                                error = t.message ?: failed
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy,
                ) {
                    Text(stringRes(Res.string.cordn_keypackages_reset))
                }
            }
        }
        // This note closes the block and appears only alongside the summary, that is, after a
        // successful load while idle.
        Text(
            stringRes(Res.string.cordn_keypackages_topup_note),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
