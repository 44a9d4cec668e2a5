/*
 * Shows the signed-in user's activity log as one lazy list: three fixed items on top, one row per
 * loaded entry, and a load-more item while more entries remain. Two effects drive it. One reloads
 * the rows when the user, category or device filter changes. The other scrolls to an entry that a
 * notification asked to focus, once that entry is loaded. When signed out, an empty state with a
 * button calling onAccountClick takes the place of the list.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.EmptyState

/** Category keys as setActivityCategory takes them, with their chip labels. */
internal val CATEGORIES = listOf("all" to "全部", "operation" to "操作", "alert" to "告警", "device" to "设备", "account" to "账户")

/** Items above the activity rows: header, today summary, filter card. */
private const val HEADER_ITEMS = 3

@Composable
fun LogsScreen(model: AppViewModel, onAccountClick: () -> Unit, onDeviceClick: (DeviceDeployment) -> Unit) {
    // The State object itself goes to the item helpers below, so they read the current value when
    // they compose; state is this composition's snapshot.
    val uiState = model.state.collectAsState()
    val state = uiState.value
    val unread by model.unreadIds.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The setters only change the filter; this loads its rows. loadActivity does nothing signed out.
    LaunchedEffect(state.user?.id, state.activityCategory, state.activityDevice) { model.loadActivity(false) }
    // A notification focus bumps the trigger; scroll once its row is in the list.
    val focusIndex = state.activity.indexOfFirst { it.id == state.pendingActivityFocusId }
    // Keyed on the trigger as well as the index, so a second focus on the same entry scrolls
    // again; focusIndex 2 scrolls to item 5, past the three top items.
    LaunchedEffect(state.activityFocusTrigger, focusIndex) {
        if (focusIndex >= 0) listState.animateScrollToItem(HEADER_ITEMS + focusIndex)
    }
    // The effects sit above this return, so they stay in composition while signed out.
    if (state.user == null) {
        EmptyState(
            title = "登录后查看日志",
            body = "运行日志按当前账户的设备记录。",
            icon = Icons.Filled.History,
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
        ) { Button(onClick = onAccountClick) { Text("我") } }
        return
    }
    val rows = state.activity
    // Keeps only the unread ids among the loaded rows: rows a, b, c with unread {b, x} give {b}.
    val visibleUnread = remember(rows, unread) { rows.map { it.id }.filterTo(HashSet()) { it in unread } }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // These three items must match HEADER_ITEMS, or focus scrolling lands on the wrong row.
        item { LogsHeaderItem(visibleUnread, scope, model)(this) }
        item { LogsSummaryItem(uiState)(this) }
        item { LogsFilterItem(model, uiState)(this) }
        items(rows.size, LogsItemKey({ it.id }, rows), LogsContentType(LogsNoContentType, rows)) { index ->
            LogsItemContent(rows, visibleUnread, uiState, model, scope, onDeviceClick)(this, index)
        }
        if (state.hasMoreActivity) item { LoadMoreItem(scope, model, uiState)(this) }
    }
}
