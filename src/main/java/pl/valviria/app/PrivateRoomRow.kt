/*
 * Draws one private-room entry as a full-width row: an avatar or placeholder icon with a name and
 * the room identifier on the left, and a delete button on the right. The pilot model is optional,
 * and every value read from it falls back when it is null. Pressing delete only writes roomTarget
 * into the shared roomToDelete state, and the row itself removes nothing, so acting on that state
 * is left to whoever owns it.
 */
package pl.valviria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver means this row can only be placed inside a Column.
 */
@Composable
fun ColumnScope.PrivateRoomRow(
    roomTarget: String,
    targetPilot: MainActivity.PilotModel?,
    activity: MainActivity,
    roomToDelete: MutableState<String>
) {
    // SpaceBetween pushes the avatar-and-text group to the start and the delete button to the far
    // end.
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A safe call is used because a null pilot yields a null avatar.
            val avatar = targetPilot?.avatar
            // isNullOrBlank covers a missing pilot, a null URL and a whitespace URL alike; for
            // example, an avatar of "  " shows the grey Person icon instead of loading an image.
            if (!avatar.isNullOrBlank()) {
                activity.NetworkImage(
                    url = avatar,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                )
            } else {
                // The placeholder uses the same 48 dp size as the avatar, so the text column
                // starts at the same offset either way.
                Icon(
                    Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = Color.Gray
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The heading uses the pilot name when it is known; with no pilot it shows
                // roomTarget, so the identifier then appears on both lines.
                Text(
                    text = targetPilot?.name ?: roomTarget,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // The second line always shows the raw room identifier in the theme's primary
                // colour.
                Text(
                    text = roomTarget,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp
                )
            }
        }
        // Marks this room as pending deletion
        IconButton(onClick = { roomToDelete.value = roomTarget }) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}
