/*
 * Draws a warning-tinted rounded card listing the given alarm deployments under a header with
 * their count. Each row shows the one-based cell number, a display name, the device's current
 * alarm text and a chevron, and tapping a row passes that deployment to onOpenDevice. The UI state
 * is read through state.value during composition, so the card recomposes when that state changes.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.theme.AppColors

/**
 * Keeps no state of its own; a lazy grid item calls the instance like a function, and it renders
 * from the list, callback and shared state given at construction.
 */
internal class AlarmDeploymentItemContent(
    private val alarmDeployments: List<DeviceDeployment>,
    private val onOpenDevice: (DeviceDeployment) -> Unit,
    private val state: State<AppViewModel.UiState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // The fill and the 1 dp border use the warning color at 10% and 22% alpha with the same 16
        // dp radius, and clip comes before background so the fill follows the rounded shape.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(AppColors.Warning.copy(alpha = 0.10f))
                .border(1.dp, AppColors.Warning.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AppColors.Warning,
                )
                Spacer(Modifier.width(6.dp))
                // The count is the list size, so an empty list still shows this header with 0
                // devices and no rows below it.
                Text(
                    "本塘状态提醒 · ${alarmDeployments.size} 台设备",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = AppColors.Warning,
                )
            }
            // Rows appear in list order, and each is at least 42 dp tall to stay easy to tap; each
            // click lambda captures its own row's deployment.
            alarmDeployments.forEach { deployment ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 42.dp)
                        .clickable { onOpenDevice(deployment) },
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // cellIndex is zero-based, so a cellIndex of 0 is shown as cell 1.
                    Text(
                        "第${deployment.cellIndex + 1}格",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Fall back to a shortened device id when no alias is set
                    val deviceName = deployment.deviceAlias.takeUnless { it.isNullOrBlank() }
                        ?: "设备 ${deployment.deviceId.take(4)}-${deployment.deviceId.takeLast(4)}"
                    // Weight gives the name the leftover width, and it ellipsizes on one line so a
                    // long name cannot push the alarm text and chevron off the row. Without an
                    // alias, an id such as ABCD1234WXYZ shows as 设备 ABCD-WXYZ, and ids shorter
                    // than eight characters give two overlapping parts.
                    Text(
                        deviceName,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Looks up the status by device id and shows the no-status label when there is
                    // no entry or its alarmText is null.
                    Text(
                        state.value.statuses[deployment.deviceId]?.alarmText ?: "无状态记录",
                        style = MaterialTheme.typography.labelMedium,
                        color = AppColors.Warning,
                        maxLines = 1,
                    )
                    Icon(
                        Icons.Filled.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
