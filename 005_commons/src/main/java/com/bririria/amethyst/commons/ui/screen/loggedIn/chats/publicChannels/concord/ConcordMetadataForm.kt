/*
 * Builds the shared pieces of the Concord create and edit forms: a metadata block with an optional
 * banner, an icon, a name and a description, plus a relay list editor. Callers own all state,
 * either as MutableState holders or as callbacks, so these composables only read and write them
 * and the surrounding dialog decides when to save. The icon and banner heroes follow the same
 * flow. A tap sets a saveable flag that shows the gallery picker; a chosen file sets a local
 * uploading flag and launches an upload in the composition's coroutine scope, and taps are
 * disabled while that flag is set.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil3.compose.AsyncImage

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.amethyst.commons.model.nip11RelayInfo.loadRelayInfo
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.concord_create_icon_hint
import com.bririria.amethyst.commons.resources.concord_create_title
import com.bririria.amethyst.commons.resources.concord_edit_banner_hint
import com.bririria.amethyst.commons.resources.concord_edit_banner_remove
import com.bririria.amethyst.commons.resources.concord_name_budget
import com.bririria.amethyst.commons.resources.concord_relay_remove
import com.bririria.amethyst.commons.service.uploads.SelectedMedia
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.actions.uploads.GallerySelectSingle
import com.bririria.amethyst.commons.ui.components.RobohashFallbackAsyncImage
import com.bririria.amethyst.commons.ui.components.rememberLongNotice
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.note.RenderRelayIcon
import com.bririria.amethyst.commons.ui.platform.rememberConcordImageModel
import com.bririria.amethyst.commons.ui.screen.LocalDisplaySettings
import com.bririria.amethyst.commons.ui.screen.loggedIn.relays.common.RelayUrlEditField
import com.bririria.amethyst.commons.ui.theme.mediumRelayIconModifier
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.concord.cord02Community.ImagePointer
import com.bririria.quartz.concord.cord04Roles.ConcordLimits
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.relay.normalizer.displayUrl

import kotlinx.coroutines.launch

/**
 * The shared metadata block of a Concord create/edit form: a tappable icon hero with a
 * Robohash fallback, Name and Description fields, and, when [banner] is non-null, a
 * banner upload box above them.
 *
 * It renders no title or buttons; the surrounding dialog composes those.
 */
@Composable
fun ConcordMetadataFields(
    name: MutableState<String>,
    about: MutableState<String>,
    icon: MutableState<ImagePointer?>,
    robotSeed: String,
    accountViewModel: AccountViewModel,
    modifier: Modifier = Modifier,
    banner: MutableState<ImagePointer?>? = null,
) {
    // Children sit 14dp apart and are centred, so the round icon hero sits in the middle while the
    // full-width fields stretch across.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The banner box appears only when the caller passes a holder; the default null leaves the
        // icon, name and description.
        if (banner != null) {
            ConcordBannerHero(banner, accountViewModel)
        }
        // The typed name becomes the icon's content description, which falls back to the create
        // title while the name is blank.
        ConcordIconHero(robotSeed, icon, name.value, accountViewModel)

        // Each keystroke goes straight into the caller's state, and over-budget text is still
        // accepted and only flagged; concordNameFits is the check the surrounding code can reuse.
        OutlinedTextField(
            singleLine = true,
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("Name") },
            // Flags the field once the trimmed name no longer fits the byte budget.
            isError = !concordNameFits(name.value),
            supportingText = { ConcordNameBudget(name.value) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Description has no length check here; it shows two to five lines.
        OutlinedTextField(
            value = about.value,
            onValueChange = { about.value = it },
            label = { Text("Description") },
            minLines = 2,
            maxLines = 5,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Trims first, so leading and trailing spaces never count, e.g. "  Team  " is measured as "Team".
 * The error flag and the counter colour both use it, so they always agree.
 */
fun concordNameFits(name: String): Boolean = ConcordLimits.nameFits(name.trim())

/** `used / limit` UTF-8-byte counter under the Name field, error-tinted once over budget. */
@Composable
fun ConcordNameBudget(name: String) {
    // Counts UTF-8 bytes of the trimmed name, not characters: "Café" is 5 bytes because é takes
    // two.
    val used = ConcordLimits.utf8Size(name.trim())
    // The limit printed is the literal 64, and the colour comes from concordNameFits.
    Text(
        text = stringRes(Res.string.concord_name_budget, used, 64),
        color = if (concordNameFits(name)) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
    )
}

/** Round, tappable icon preview (104dp) with a Robohash fallback and an upload overlay. */
@Composable
private fun ConcordIconHero(
    robotSeed: String,
    icon: MutableState<ImagePointer?>,
    displayName: String,
    accountViewModel: AccountViewModel,
) {
    val settings by accountViewModel.settings.autoPlayVideosFlow.collectAsStateWithLifecycle()
    val longToast = rememberLongNotice()
    val scope = rememberCoroutineScope()
    // Plain remember, not saveable. It is handed to uploadConcordIcon with the icon holder, and
    // nothing in this composable sets it back to false.
    val uploading = remember { mutableStateOf(false) }
    val iconModel = rememberConcordImageModel(icon.value, accountViewModel)

    // Saveable, so a pending picker request survives recreation of saved state; the picker
    // callback clears it before doing anything else.
    val selectImage = rememberSaveable { mutableStateOf(false) }

    // The picker is composed only while the flag is set. Because the flag is reset first, a
    // cancelled pick (null media) just closes the picker.
    if (selectImage.value) {
        GallerySelectSingle(true) { mediaSelected: SelectedMedia? ->
            selectImage.value = false
            if (mediaSelected != null) {
                // The flag is set before the launch, so both tap targets are disabled from the
                // moment the upload starts and a second pick cannot start another one.
                uploading.value = true
                // The launch runs in this composition's scope, so the upload is cancelled if the
                // hero leaves composition.
                scope.launch {
                    uploadConcordIcon(icon, accountViewModel, mediaSelected, longToast, uploading)
                }
            }
        }
    }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Both the circle and the hint text below open the picker, and both are disabled during an
        // upload.
        Box(
            modifier =
                Modifier
                    .size(104.dp)
                    .clip(CircleShape)
                    .clickable(enabled = !uploading.value) { selectImage.value = true },
            contentAlignment = Alignment.Center,
        ) {
            // Custom icon, or a Robohash from the seed, so a picture is always shown.
            RobohashFallbackAsyncImage(
                robot = robotSeed,
                model = iconModel,
                contentDescription = displayName.ifBlank { stringRes(Res.string.concord_create_title) },
                modifier = Modifier.size(104.dp).clip(CircleShape),
                loadProfilePicture = LocalDisplaySettings.current.showProfilePictures,
                loadRobohash = LocalDisplaySettings.current.loadRobohash,
            )

            // The spinner is drawn over the current picture, which stays visible under it.
            if (uploading.value) {
                CircularProgressIndicator(modifier = Modifier.size(36.dp))
            }
        }
        Text(
            text = stringRes(Res.string.concord_create_icon_hint),
            style = MaterialTheme.typography.labelMedium,
            modifier =
                Modifier
                    .padding(top = 8.dp)
                    .clip(CircleShape)
                    .clickable(enabled = !uploading.value) { selectImage.value = true }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
        )
    }
}

/** 3:1 tappable banner preview with an upload overlay; a button in the corner removes a set banner. */
@Composable
private fun ConcordBannerHero(
    banner: MutableState<ImagePointer?>,
    accountViewModel: AccountViewModel,
) {
    val longToast = rememberLongNotice()
    val scope = rememberCoroutineScope()
    val uploading = remember { mutableStateOf(false) }
    // A null model means no banner is set; it decides which of the placeholder, the image and the
    // remove button show below.
    val bannerModel = rememberConcordImageModel(banner.value, accountViewModel)

    val selectImage = rememberSaveable { mutableStateOf(false) }

    if (selectImage.value) {
        GallerySelectSingle(true) { mediaSelected: SelectedMedia? ->
            selectImage.value = false
            if (mediaSelected != null) {
                // Same order as the icon hero: set the flag, then launch.
                uploading.value = true
                scope.launch {
                    uploadConcordBanner(banner, accountViewModel, mediaSelected, longToast, uploading)
                }
            }
        }
    }

    // With full width and a 3:1 ratio the height follows the width, e.g. 360dp wide gives 120dp
    // tall, whether or not an image is loaded.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .aspectRatio(3f)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(enabled = !uploading.value) { selectImage.value = true },
        contentAlignment = Alignment.Center,
    ) {
        if (bannerModel != null) {
            // Crop fills the 3:1 box for any source ratio.
            AsyncImage(
                model = bannerModel,
                contentDescription = stringRes(Res.string.concord_edit_banner_hint),
                modifier = Modifier.fillMaxWidth().aspectRatio(3f),
                contentScale = ContentScale.Crop,
            )
        }

        // With an upload running only the spinner is added, over any old image. With no banner the
        // add hint shows, and with a banner set there is only the image.
        if (uploading.value) {
            CircularProgressIndicator(modifier = Modifier.size(36.dp))
        } else if (bannerModel == null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    symbol = MaterialSymbols.addPhotoAlternate,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = stringRes(Res.string.concord_edit_banner_hint),
                    modifier = Modifier.padding(start = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // Remove only sets the holder to null, and the button is hidden while an upload runs.
        if (bannerModel != null && !uploading.value) {
            IconButton(
                onClick = { banner.value = null },
                modifier = Modifier.align(Alignment.TopEnd),
            ) {
                Icon(
                    symbol = MaterialSymbols.Delete,
                    contentDescription = stringRes(Res.string.concord_edit_banner_remove),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/**
 * Relay editor for a Concord community: one row per relay, each with a remove button
 * and a tap route to Relay Info, followed by a field that adds more.
 */
@Composable
fun ConcordRelayListEditor(
    relays: List<NormalizedRelayUrl>,
    onRemove: (NormalizedRelayUrl) -> Unit,
    onAdd: (NormalizedRelayUrl) -> Unit,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Each row's callback captures its own relay, so removing passes that exact URL to onRemove;
    // the rows change once the caller supplies a new list.
    relays.forEach { relay ->
        ConcordRelayRow(
            relay = relay,
            onRemove = { onRemove(relay) },
            accountViewModel = accountViewModel,
            nav = nav,
        )
    }
    // Nothing here filters duplicates; a URL already in relays goes to onAdd like any other.
    RelayUrlEditField(
        onAdd = onAdd,
        modifier = Modifier.fillMaxWidth(),
        accountViewModel = accountViewModel,
        nav = nav,
    )
}

/** One relay: NIP-11 icon, name and URL (tap for Relay Info, long-press to copy), and a remove button. */
@Composable
private fun ConcordRelayRow(
    relay: NormalizedRelayUrl,
    onRemove: () -> Unit,
    accountViewModel: AccountViewModel,
    nav: INav,
) {
    // Relay info is loaded per relay, and its fields can be null, which the fallbacks below
    // handle.
    val relayInfo by loadRelayInfo(relay = relay)
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Falls back to the display URL when the info has no id, so the icon always gets a string.
        RenderRelayIcon(
            relayInfo.id ?: relay.displayUrl(),
            relayInfo.icon,
            LocalDisplaySettings.current.showProfilePictures,
            LocalDisplaySettings.current.loadRobohash,
            0,
            mediumRelayIconModifier,
        )

        Spacer(Modifier.width(10.dp))

        // Only the text column takes taps and long-presses; the icon and the remove button sit
        // outside it, so deleting never opens Relay Info.
        Column(
            modifier =
                Modifier.weight(1f).combinedClickable(
                    onClick = { nav.nav(Route.RelayInfo(relay.url)) },
                    onLongClick = { scope.launch { copyConcordRelayUrl(clipboard, relay) } },
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The name line is skipped when it is missing or blank, leaving only the URL.
            relayInfo.name?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Long URLs lose their middle, keeping both the start and the end visible.
            Text(
                text = relay.displayUrl(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.MiddleEllipsis,
            )
        }

        // Runs the lambda built in ConcordRelayListEditor, which passes this row's relay to the
        // caller.
        IconButton(onClick = onRemove) {
            Icon(
                symbol = MaterialSymbols.Delete,
                contentDescription = stringRes(Res.string.concord_relay_remove),
                tint = MaterialTheme.colorScheme.error,
            )
        }
    }
}
