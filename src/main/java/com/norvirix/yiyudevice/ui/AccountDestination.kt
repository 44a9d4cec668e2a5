/*
 * Renders the account screen for a back-stack entry, passing along the view model and controller
 * this class holds from construction.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvirix.yiyudevice.ui.account.AccountScreen

internal class AccountDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The screen gets the controller itself rather than an onBack lambda, unlike the other
        // destinations here.
        AccountScreen(viewModel, navController)
    }
}
