/*
 * Renders the notification-test screen, which takes only a back action that pops this entry off
 * the controller's stack.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvirix.yiyudevice.ui.account.NotificationTestScreen

internal class NotificationTestDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        NotificationTestScreen(onBack = { navController.popBackStack() })
    }
}
