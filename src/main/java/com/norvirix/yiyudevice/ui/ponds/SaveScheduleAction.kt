/*
 * Saves the edited schedule for one device through the view model and, only when that save reports
 * success, reloads the schedule and then posts a toast.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState

import com.norvirix.yiyudevice.data.ScheduleAction
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.ToastMessage

private suspend fun saveScheduleAction(
    viewModel: AppViewModel,
    deviceId: String,
    enabled: MutableState<Boolean>,
    actions: MutableState<List<ScheduleAction>>,
    toast: MutableState<ToastMessage?>,
) {
    // A false result skips both steps, leaving the toast and the edited values as they were.
    if (viewModel.saveSchedule(
            deviceId,
            enabled.value,
            actions.value,
        )
    ) {
        viewModel.loadSchedule(deviceId)
        toast.value = ToastMessage("定时任务已保存")
    }
}
