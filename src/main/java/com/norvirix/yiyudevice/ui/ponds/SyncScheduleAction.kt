/*
 * Asks the view model to sync one device's schedule and posts a toast only when that call returns
 * true; a failed sync posts nothing here.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState

import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.ToastMessage

internal suspend fun syncScheduleAction(
    viewModel: AppViewModel,
    deviceId: String,
    toast: MutableState<ToastMessage?>,
) {
    if (viewModel.syncSchedule(deviceId)) {
        toast.value = ToastMessage("已同步到设备")
    }
}
