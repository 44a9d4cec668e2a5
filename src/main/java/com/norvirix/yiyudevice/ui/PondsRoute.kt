/*
 * Hosts the pond list and maps its clicks to navigation: a pond opens its detail route, and a
 * deployment opens the device route built from its pond and device ids.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.ponds.PondsScreen

// 鱼塘列表；点塘 → 鱼塘详情，点设备 → 设备详情。
internal class PondsRoute(
    private val model: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both lambdas are remembered on navController alone, since they capture nothing else.
        val onPondClick = remember(navController) {
            { pond: Pond -> navController.navigate(Routes.pond(pond.pondId)) }
        }
        // Unlike the logs route, this one does not change the selected farm before navigating.
        val onDeviceClick = remember(navController) {
            { dep: DeviceDeployment -> navController.navigate(Routes.device(dep.pondId, dep.deviceId)) }
        }
        PondsScreen(model, onPondClick = onPondClick, onDeviceClick = onDeviceClick)
    }
}
