/*
 * Shows push-delivery diagnostics as a single list item built from the view model's state,
 * followed by a button that leads to the notification test. The file also holds two shared
 * helpers. InfoLine draws a label/value row, and maskedToken shows the stored push token without
 * revealing it whole.
 */
package com.norvirix.yiyudevice.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.PushTokenStore
import com.norvirix.yiyudevice.ui.AppViewModel

/** This device's push token, environment and login state, and the way to the notification test. */
@Composable
fun PushDiagnosticsScreen(viewModel: AppViewModel, onBack: () -> Unit, onNotificationTest: () -> Unit) {
    // The State itself is passed on, not its value, so PushDiagnosticsItem reads it and recomposes
    // when the view model's state changes.
    val state = viewModel.state.collectAsState()
    Scaffold(topBar = { AccountTopBar("推送诊断", onBack, Icons.Rounded.NotificationsActive) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { with(PushDiagnosticsItem(state)) { Content() } }
            item { OutlinedButton(onClick = onNotificationTest, modifier = Modifier.fillMaxWidth()) { Text("通知测试") } }
        }
    }
}

@Composable
internal fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // The fixed 72dp label width lines the values up in one column across rows.
        Text(label, Modifier.width(72.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}

/** The stored token with its middle hidden, e.g. "fAbC12…wxyz"; "未获取" when there is none. */
internal fun maskedToken(): String {
    val token = PushTokenStore.deviceToken ?: return "未获取"
    // A token longer than 12 characters keeps its first 6 and last 4, e.g. 20 characters show as
    // 6, an ellipsis, then 4. A token of 12 or fewer keeps only its first two, so a short token is
    // never shown almost whole, and an empty token gives just the ellipsis.
    return if (token.length > 12) "${token.take(6)}…${token.takeLast(4)}" else "${token.take(2)}…"
}
