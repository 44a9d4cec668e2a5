/*
 * Renders one activity-log row of a lazy list. It takes the log at the given index and looks up
 * its device among the current deployments in the shared UI state. Unread and focus flags come
 * from the visibleUnread set and pendingActivityFocusId. Clicks are handed to OpenDeviceAction and
 * ActivityReadAction objects.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.norvirix.yiyudevice.data.ActivityLog
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.ui.AppViewModel

class LogsItemContent(
    private val items: List<ActivityLog>,
    private val visibleUnread: Set<Any>,
    private val uiState: State<AppViewModel.UiState>,
    private val viewModel: AppViewModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onOpenDevice: (DeviceDeployment) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Index must lie within items, or the list lookup throws.
        val log = items[index]
        val deployments = uiState.value.deployments
        // The first deployment with a matching deviceId wins. If none matches, the result is null.
        val device = deployments.firstOrNull { it.deviceId == log.deviceId }
        val unread = log.id in visibleUnread
        val focused = uiState.value.pendingActivityFocusId == log.id
        // Only logs whose device is still deployed get an "open device" action
        val openDevice: (() -> Unit)? = device?.let { OpenDeviceAction(onOpenDevice, it) }
        ActivityRow(
            log = log,
            unread = unread,
            focused = focused,
            onOpenDevice = openDevice,
            onOpen = ActivityReadAction(log, viewModel, scope, uiState),
        )
    }
}
