/*
 * Runs one view-model move of a device deployment to a target cell and keeps isMovingDevice raised
 * while the move runs.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.ui.AppViewModel

internal class MoveDeviceCellJob(
    private val viewModel: AppViewModel,
    private val deployment: DeviceDeployment,
    private val target: Int,
    private val isMovingDevice: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        isMovingDevice.value = true
        try {
            viewModel.moveDeviceCell(deployment, target)
        } finally {
            // Being in finally, this clears the flag even when the move throws or the coroutine is
            // cancelled, so the busy state is never left set.
            isMovingDevice.value = false
        }
    }
}
