package com.bririria.amethyst.commons.ui.note.types

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.ui.components.MyAsyncImage
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip53LiveActivities.meetingSpaces.MeetingSpaceEvent

/** The card of an audio room (kind 30312): its image, name, status and summary. */
@Composable
fun MeetingSpaceCard(
    event: MeetingSpaceEvent,
    accountViewModel: AccountViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        event.image()?.let { url ->
            MyAsyncImage(
                imageUrl = url,
                contentDescription = event.room(),
                contentScale = ContentScale.Crop,
                mainImageModifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(RoundedCornerShape(10.dp)),
                accountViewModel = accountViewModel,
            )
        }
        event.room()?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
        event.status()?.let {
            val color = if (it == MeetingSpaceEvent.STATUS_CLOSED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            Text(it, style = MaterialTheme.typography.labelMedium, color = color)
        }
        event.summary()?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}
