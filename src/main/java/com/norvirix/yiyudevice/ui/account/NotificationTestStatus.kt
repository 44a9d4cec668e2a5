/*
 * Displays a heading and the current text of the status state that NotificationTestActions writes.
 * Because Content reads status.value during composition, each write recomposes it with the new
 * message.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class NotificationTestStatus(
    private val status: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(text = "测试状态", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(status.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
