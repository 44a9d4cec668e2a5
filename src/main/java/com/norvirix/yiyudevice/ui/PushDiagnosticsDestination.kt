/*
 * Renders the push diagnostics screen with the shared view model, a back action that pops the
 * stack, and a way to open the notification test.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvirix.yiyudevice.ui.account.PushDiagnosticsScreen

internal class PushDiagnosticsDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        PushDiagnosticsScreen(
            viewModel,
            onBack = { navController.popBackStack() },
            onNotificationTest = { navController.navigate("notification-test") },
        )
    }
}
