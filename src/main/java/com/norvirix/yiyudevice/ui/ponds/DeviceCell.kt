/*
 * Draws the two kinds of pond-grid cell: an occupied one for a deployed device and an empty one
 * offering to add a device. Both use the same shape and height so they line up in a grid. Neither
 * keeps state, and taps go to the caller's onClick. The occupied cell reads a status that may be
 * null and shows connection, power and alarm on separate lines.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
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
import com.norvirix.yiyudevice.ui.theme.AppColors

/**
 * Shared by both cells; changing either value changes filled and empty cells together.
 */
private val CellShape = RoundedCornerShape(18.dp)
private val CellHeight = 108.dp

/** An occupied pond cell: the device's name, whether it is online, switched on, and its alarm. */
@Composable
internal fun DeviceCell(deployment: DeviceDeployment, status: DeviceStatus?, onClick: () -> Unit) {
    // A missing status counts as offline.
    val online = status?.isOnline == true
    // Clip comes before background and clickable so both follow the rounded shape; padding comes
    // last so the tap area covers the whole cell, not just its text.
    Column(
        Modifier
            .fillMaxWidth()
            .height(CellHeight)
            .clip(CellShape)
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(
            deployment.displayName,
            color = AppColors.DarkGreen,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot uses the accent colour when online and the outline colour otherwise,
            // matching the label beside it.
            Box(Modifier.size(8.dp).background(if (online) AppColors.Accent else MaterialTheme.colorScheme.outline, CircleShape))
            Spacer(Modifier.width(5.dp))
            Text(if (online) "在线" else "离线", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Three cases: no status reads 暂无状态; otherwise isOn picks 已接通 or 已断开, and only 已接通 gets
        // the accent colour.
        Text(
            when {
                status == null -> "暂无状态"
                status.isOn -> "已接通"
                else -> "已断开"
            },
            color = if (status?.isOn == true) AppColors.Accent else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // The alarm line is added only when there is an alarm, so a cell without one leaves space
        // unused at the bottom of its fixed height.
        if (status?.hasAlarm == true) {
            Text(status.alarmText, color = AppColors.Warning, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** An empty pond cell: "+" to deploy a device into it. */
@Composable
internal fun AddCell(isEnabled: Boolean, onClick: () -> Unit) {
    // With isEnabled false the cell looks the same but ignores taps.
    Column(
        Modifier
            .fillMaxWidth()
            .height(CellHeight)
            .clip(CellShape)
            .background(AppColors.Mint.copy(alpha = 0.45f))
            .border(1.dp, AppColors.Accent.copy(alpha = 0.3f), CellShape)
            .clickable(enabled = isEnabled, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description: the label below already names the action.
        Icon(Icons.Filled.Add, contentDescription = null, tint = AppColors.Accent)
        Text("添加设备", color = AppColors.Accent, style = MaterialTheme.typography.labelMedium)
    }
}
