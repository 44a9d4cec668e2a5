/*
 * Opens the deploy-device screen for the pond id and cell read from the entry's arguments, with a
 * back action that pops the stack.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.ponds.DeployDeviceScreen

// 部署设备。读 pondId+cell 参数 → DeployDeviceScreen。
internal class DeployDeviceRoute(
    private val model: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Missing arguments give an empty pond id and cell 0; Bundle.getInt already yields 0 for
        // an absent key, so the elvis on the next line covers only a null bundle.
        val pondId = entry.arguments?.getString("pondId") ?: ""
        val cell = entry.arguments?.getInt("cell") ?: 0
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        DeployDeviceScreen(
            model,
            pondId = pondId,
            cell = cell,
            onBack = onBack,
        )
    }
}
