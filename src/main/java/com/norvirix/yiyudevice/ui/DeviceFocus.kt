/*
 * Passes a back-stack entry's deviceId argument to the view model's device focus call.
 */
package com.norvirix.yiyudevice.ui

import androidx.navigation.NavBackStackEntry

internal suspend fun focusDeviceFromEntry(viewModel: AppViewModel, entry: NavBackStackEntry) {
    // A missing bundle or key yields an empty string, never null.
    val deviceId = entry.arguments?.getString("deviceId").orEmpty()
    viewModel.focusDeviceActivity(deviceId)
}
