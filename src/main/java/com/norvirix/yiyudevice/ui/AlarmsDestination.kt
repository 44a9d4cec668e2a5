/*
 * Renders the alarms screen with the shared view model and a single callback that calls
 * goToAccount.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvirix.yiyudevice.ui.alarms.AlarmsScreen

internal class AlarmsDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The trailing lambda is that callback; it captures navController, so the screen itself
        // never holds the controller.
        AlarmsScreen(viewModel) { goToAccount(navController) }
    }
}
