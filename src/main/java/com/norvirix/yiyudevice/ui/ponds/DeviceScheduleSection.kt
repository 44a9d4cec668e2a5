/*
 * Renders a tappable row, placed inside a column, that reports the schedule's on/off state and
 * calls onOpenSchedule when tapped. It reads the schedule from the view model's UiState and shows
 * a title and subtitle on the left, an optional status pill, and a trailing chevron. When no
 * schedule is present, the pill and its spacer are left out. The whole row is the click target, so
 * the pill and chevron have no click handlers of their own.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.ui.AppViewModel

@Composable
internal fun ColumnScope.DeviceScheduleSection(
    onOpenSchedule: () -> Unit,
    state: State<AppViewModel.UiState>,
) {
    // Reading state.value during composition subscribes this composable to the state, so each new
    // UiState recomposes the row.
    val schedule = state.value.schedule
    // The safe call yields a nullable Boolean, where null means there is no schedule. This keeps
    // "no schedule" distinct from "schedule disabled" for the check below.
    val scheduleEnabled = schedule?.isEnabled
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenSchedule)
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all leftover width, which pushes the pill and chevron
        // to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "定时任务",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "按时间自动接通 / 断开设备",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // When the value is null, both the pill and the 8.dp spacer are skipped, so the chevron
        // sits right after the text column. Inside this branch, smart cast treats scheduleEnabled
        // as a plain Boolean.
        if (scheduleEnabled != null) {
            // The label, text colour and background all follow the flag: primary colour with a 12%
            // alpha background when on, onSurfaceVariant with a 12% alpha background when off. The
            // 999.dp corner radius exceeds half the pill's height, so its ends are fully rounded.
            Text(
                text = if (scheduleEnabled) "已开启" else "已关闭",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = if (scheduleEnabled) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(
                        if (scheduleEnabled) {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.12f)
                        }
                    )
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        // With contentDescription null, accessibility services read only the row's texts for this
        // tap target.
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
