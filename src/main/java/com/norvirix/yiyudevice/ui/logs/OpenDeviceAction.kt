/*
 * Binds one deployment to the open-device callback as a no-argument click handler.
 */
package com.norvirix.yiyudevice.ui.logs

import com.norvirix.yiyudevice.data.DeviceDeployment

internal class OpenDeviceAction(private val onOpenDevice: (DeviceDeployment) -> Unit, private val deployment: DeviceDeployment) : () -> Unit {
    override fun invoke() { onOpenDevice(deployment) }
}
