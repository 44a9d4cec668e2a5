/*
 * Marks one activity entry as read. It updates local badge state first, clears the pending focus
 * if it targets this entry, then launches the read report in the given scope.
 */
package com.norvirix.yiyudevice.ui.logs

import androidx.compose.runtime.State
import com.norvirix.yiyudevice.data.ActivityLog
import com.norvirix.yiyudevice.data.BadgeManager
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActivityReadAction(private val item: ActivityLog, private val viewModel: AppViewModel, private val scope: CoroutineScope, private val state: State<AppViewModel.UiState>) : () -> Unit {
    override fun invoke() {
        BadgeManager.markActivityRead(item.id)
        if (state.value.pendingActivityFocusId == item.id) viewModel.clearActivityFocus()
        // The report runs in a coroutine, so invoke returns without waiting for it to finish.
        scope.launch { BadgeManager.reportReadActivity(item.id, true) }
    }
}
