/*
 * Draws one pond as a card with the name and subtitle on the left, count pills on the right and a
 * chevron at the end. The alarm count comes from the deployments passed in, looked up in the
 * statuses map by deviceId. The card holds no state: tap and long-press go straight to the
 * caller's callbacks.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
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
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.common.StatusPill
import com.norvirix.yiyudevice.ui.theme.AppColors

/** One pond in the list: tap opens it, long-press renames it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PondCard(
    pond: Pond,
    deployments: List<DeviceDeployment>,
    statuses: Map<String, DeviceStatus>,
    onOpenPond: () -> Unit,
    onLongClick: () -> Unit,
) {
    // A deployment counts only when its device has a status entry whose hasAlarm is true, so a
    // device missing from statuses counts as not alarming. Example: three deployments, one status
    // with hasAlarm true and one device with no entry gives alarmCount = 1.
    val alarmCount = deployments.count { statuses[it.deviceId]?.hasAlarm == true }
    // clip comes before combinedClickable so the press ripple is bounded by the rounded corners.
    // The long-press label gives accessibility services a name for the rename action.
    SectionCard(
        Modifier
            .clip(RoundedCornerShape(16.dp))
            .combinedClickable(onLongClickLabel = "重命名", onLongClick = onLongClick, onClick = onOpenPond),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all width left over after the pills and chevron, so
            // long names and subtitles are ellipsized rather than pushing the pills off the card.
            Column(Modifier.weight(1f)) {
                Text(
                    pond.name,
                    color = AppColors.DarkGreen,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    pond.displaySubtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The device-count pill is shown even at zero. The alarm pill appears only when at
                // least one device alarms, and is then drawn as an alert.
                StatusPill("${deployments.size} 台设备")
                if (alarmCount > 0) StatusPill("$alarmCount 台告警", alert = true)
            }
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
