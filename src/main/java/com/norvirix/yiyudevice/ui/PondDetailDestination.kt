/*
 * Renders one pond's detail screen from the pondId argument and maps its callbacks to navigation:
 * back pops, a device tap opens a device route, deploy opens a deploy route.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.ui.ponds.PondDetailScreen

internal class PondDetailDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing pondId becomes an empty string and is passed on unchanged.
        val pondId = entry.arguments?.getString("pondId").orEmpty()
        PondDetailScreen(
            viewModel = viewModel,
            pondId = pondId,
            onBack = { navController.popBackStack() },
            onDeviceClick = { deployment: DeviceDeployment ->
                navController.navigate(Routes.device(deployment.pondId, deployment.deviceId))
            },
            onDeploy = { pondId: String, cell: Int -> navController.navigate(Routes.deploy(pondId, cell)) },
        )
    }
}
