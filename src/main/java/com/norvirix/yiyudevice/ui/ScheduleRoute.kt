/*
 * Opens the schedule screen for the device id taken from the entry's arguments, with a back action
 * that pops the stack.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.ponds.ScheduleScreen

// 定时计划。读 deviceId 参数 → ScheduleScreen。
internal class ScheduleRoute(
    private val model: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no bundle or no deviceId key, the screen gets an empty id rather than null.
        val deviceId = entry.arguments?.getString("deviceId") ?: ""
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ScheduleScreen(model, deviceId = deviceId, onBack = onBack)
    }
}
