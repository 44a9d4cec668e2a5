package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState

import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.common.ToastMessage

private suspend fun syncScheduleAction(
    viewModel: AppViewModel,
    deviceId: String,
    toast: MutableState<ToastMessage?>,
) {
    // A toast appears only on a true result. A false result shows nothing here.
    if (viewModel.syncSchedule(deviceId)) {
        setToast(toast, ToastMessage("已同步到设备"))
    }
}
