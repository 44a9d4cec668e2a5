package com.norvirix.yiyudevice.ui.ponds

import com.norvirix.yiyudevice.data.DeviceDeployment

/**
 * Binds one deployment to onOpenDevice as a no-argument click handler.
 */
class OpenDeviceAction(
    private val onOpenDevice: (DeviceDeployment) -> Unit,
    private val deployment: DeviceDeployment,
) : () -> Unit {

    override operator fun invoke() {
        onOpenDevice(deployment)
    }
}
