/*
 * Renders the execution-log part of a schedule card inside the caller's Column, reading the view
 * model's UI state during composition so the list recomposes when that state changes. Each event
 * becomes one row: an action label taking the spare width, a compact timestamp, and a success or
 * failure marker colored from the theme.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.data.Formats
import com.norvirix.yiyudevice.ui.AppViewModel

// Body of the schedule screen's execution-log section card: shows up to 20 recent events.
@Composable
internal fun ColumnScope.ScheduleEventsContent(scheduleState: State<AppViewModel.UiState>) {
    Text("执行记录", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))
    // Takes the first 20 entries in whatever order the list already has; an empty list leaves only
    // the title and spacer.
    for (event in scheduleState.value.scheduleEvents.take(20)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "on" and "off" get fixed labels, any other non-null action is shown verbatim, and a
            // null action falls back to a generic label.
            val label = when (event.action) {
                "on" -> "接通"
                "off" -> "断开"
                else -> event.action ?: "定时执行"
            }
            // weight(1f) lets the label absorb leftover width, pushing the time and status to the
            // row's end.
            Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            // Prefers the actual execution time and uses the planned time when it is null.
            val at = event.executedAt ?: event.planned
            Text(Formats.compactDateTime(at), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(8.dp))
            // Only ok == 1 counts as success; every other value is shown as failure.
            val isOk = event.ok == 1
            Text(
                if (isOk) "成功" else "失败",
                color = if (isOk) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
