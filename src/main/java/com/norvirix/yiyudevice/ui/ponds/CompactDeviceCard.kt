/*
 * Draws one tappable device tile from a deployment, its pond name and an optional status, folding
 * the status into a single pill. The caller supplies whether the device is being scheduled and the
 * tap action. The tile keeps no state of its own.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.DeviceStatus
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.common.StatusPill
import com.norvirix.yiyudevice.ui.theme.AppColors

/** A device tile of the all-devices list: name, pond and id, state, and a mark while scheduled. */
@Composable
internal fun CompactDeviceCard(
    device: DeviceDeployment,
    pondName: String,
    status: DeviceStatus?,
    isScheduling: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The caller's modifier comes first, then clip before clickable, so the press ripple stays
    // inside the rounded corners.
    SectionCard(
        modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick),
        contentPadding = PaddingValues(12.dp),
    ) {
        // Capped at one line; a long name ends in an ellipsis.
        Text(
            device.displayName,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Pond name and device id share one line and are cut with an ellipsis when too long.
        Text(
            "$pondName · ${device.deviceId}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A device with no status yet shows as offline.
            StatusPill(
                when {
                    // An alarm wins over online: a device that is online with an alarm shows its
                    // alarm text, and alert is true only in this branch.
                    status?.hasAlarm == true -> status.alarmText
                    status?.isOnline == true -> "在线"
                    else -> "离线"
                },
                alert = status?.hasAlarm == true,
            )
            // The spacer sits inside this check, so a tile that is not scheduling has no gap after
            // the pill.
            if (isScheduling) {
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Filled.Schedule, contentDescription = "定时中", tint = AppColors.Accent, modifier = Modifier.size(16.dp))
            }
        }
    }
}
