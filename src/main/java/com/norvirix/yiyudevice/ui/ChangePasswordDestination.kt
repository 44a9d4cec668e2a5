/*
 * Renders the change-password screen, which gets no view model, only a way back.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvirix.yiyudevice.ui.account.ChangePasswordScreen

internal class ChangePasswordDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // onBack pops the current entry off the controller's back stack, returning to whichever
        // destination opened this one.
        ChangePasswordScreen(onBack = { navController.popBackStack() })
    }
}
