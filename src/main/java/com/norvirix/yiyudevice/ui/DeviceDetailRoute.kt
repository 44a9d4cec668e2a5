/*
 * Shows the device detail screen for one navigation back stack entry. It reads the "pondId" and
 * "deviceId" arguments from that entry and wires the back, schedule and alarm-log callbacks to the
 * shared navigation controller. The alarm-log path starts focusDeviceFromEntry in the given
 * coroutine scope and then navigates to "logs".
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.ponds.DeviceDetailScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeviceDetailRoute(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument or bundle becomes an empty string, not null. onOpenSchedule reads the
        // arguments again when it is clicked rather than reusing these values.
        DeviceDetailScreen(
            viewModel = viewModel,
            pondId = entry.arguments?.getString("pondId").orEmpty(),
            deviceId = entry.arguments?.getString("deviceId").orEmpty(),
            onBack = { navController.popBackStack() },
            onOpenSchedule = { navController.navigate(Routes.schedule(entry.arguments?.getString("pondId").orEmpty(), entry.arguments?.getString("deviceId").orEmpty())) },
            onOpenAlarmLog = { launchAndNavigate(scope, navController, viewModel, entry) },
        )
    }

    companion object {
        // Starts the background work, then opens the logs screen on top of the ponds list.
        private fun launchAndNavigate(
            scope: CoroutineScope,
            controller: NavHostController,
            model: AppViewModel,
            entry: NavBackStackEntry,
        ) {
            // launch returns at once, so the navigation below does not wait for
            // focusDeviceFromEntry to finish.
            scope.launch { focusDeviceFromEntry(model, entry) }
            controller.navigate("logs") {
                // With inclusive = false, everything above "ponds" is removed, including this
                // detail screen, while "ponds" itself stays. Back from logs then lands on the
                // ponds list.
                popUpTo("ponds") { inclusive = false }
                launchSingleTop = true
            }
        }
    }

}
