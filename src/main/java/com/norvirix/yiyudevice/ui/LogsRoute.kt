/*
 * Hosts the log screen and turns its clicks into navigation: the account action goes through
 * goToAccount, and a log row's deployment opens that device's detail route after switching the
 * selected farm.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.ui.logs.LogsScreen

// 日志页；日志行点击 → 该设备详情。
internal class LogsRoute(
    private val model: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onAccountClick = remember(navController) {
            { goToAccount(navController) }
        }
        // 经 pondId 查 farmId 后切换养殖场，再导航到该设备。
        val onDeviceClick = remember(model, navController) {
            { dep: DeviceDeployment ->
                model.state.value.ponds.find { it.id == dep.pondId }?.farmId?.let { model.selectFarm(it) }
                navController.navigate(Routes.device(dep.pondId, dep.deviceId))
            }
        }
        LogsScreen(model, onAccountClick = onAccountClick, onDeviceClick = onDeviceClick)
    }
}
