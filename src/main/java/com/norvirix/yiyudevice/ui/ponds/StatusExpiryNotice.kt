/*
 * Warns that the device statuses shown may be out of date and offers a refresh. The card places a
 * warning-tinted clock icon, a title with the 8-hour explanation, and a button that only calls
 * onRefresh. The caller decides when to show the notice.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.theme.AppColors

/** Shown while the device status snapshot has expired; the button queries the devices again. */
@Composable
internal fun StatusExpiryNotice(onRefresh: () -> Unit) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so it has no content description; the title beside it
            // carries the message.
            Icon(Icons.Filled.Schedule, contentDescription = null, tint = AppColors.Warning)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the leftover width, so the refresh button stays at
            // the end and the text wraps instead.
            Column(Modifier.weight(1f)) {
                Text("设备状态已过期", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    "超过 8 小时未能刷新，显示的状态可能已不准确。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = onRefresh) { Text("刷新状态") }
        }
    }
}
