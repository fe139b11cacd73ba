package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.relayClient.event.observeNoteEvent
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip53LiveActivities.meetingSpaces.MeetingSpaceEvent

/** The card of an audio room (kind 30312): its image, name, status and summary, as of its newest version. */
@Composable
fun MeetingSpaceCard(
    note: Note,
    accountViewModel: AccountViewModel,
) {
    val event by observeNoteEvent<MeetingSpaceEvent>(note, accountViewModel)
    val space = event ?: return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        space.image()?.let { url ->
            MyAsyncImage(
                imageUrl = url,
                contentDescription = space.room(),
                contentScale = ContentScale.Crop,
                mainImageModifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(RoundedCornerShape(10.dp)),
                accountViewModel = accountViewModel,
            )
        }
        space.room()?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
        space.status()?.let {
            val color = if (it == MeetingSpaceEvent.STATUS_CLOSED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            Text(it, style = MaterialTheme.typography.labelMedium, color = color)
        }
        space.summary()?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}
