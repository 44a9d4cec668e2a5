/*
 * Renders the logs screen header as one row: a bold title that takes the free width, an optional
 * button that clears all badges, and a refresh button. Each button launches a coroutine on the
 * caller's scope, not inside the click handler itself. Clearing goes only through BadgeManager,
 * while refresh reloads activity through the view model and then syncs badges from the server.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.norvirix.yiyudevice.data.BadgeManager
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogsHeaderItem(
    private val visibleUnread: Set<String>,
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // ── Header ──
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("运行日志", style = MaterialTheme.typography.headlineMedium, color = AppColors.DarkGreen,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The clear button shows only while some unread entries are visible, and an empty set
            // hides it.
            if (visibleUnread.isNotEmpty()) {
                TextButton(onClick = {
                    scope.launch {
                        BadgeManager.clearAllAndResetServer()
                    }
                }) {
                    Text("全部已读")
                }
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // These calls run in order in one coroutine, so the badge sync starts only
                        // after loadActivity returns.
                        viewModel.loadActivity(true)
                        BadgeManager.syncBadgeFromServer(true)
                    }
                },
            ) { Text("刷新") }
        }
    }
}
