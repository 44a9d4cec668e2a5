/*
 * Binds one deployment to an open-device callback, which gives a no-argument handler that passes
 * that deployment when it is invoked.
 */
package com.norvirix.yiyudevice.ui.ponds

import com.norvirix.yiyudevice.data.DeviceDeployment

internal class OpenDeviceAction(
    private val onOpenDevice: (DeviceDeployment) -> Unit,
    private val deployment: DeviceDeployment,
) : () -> Unit {
    override fun invoke() {
                onOpenDevice(deployment)
    }
}
