/*
 * Renders the delete-account screen with the shared view model and a back action bound to the
 * controller this class holds.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvirix.yiyudevice.ui.account.DeleteAccountScreen

internal class DeleteAccountDestination(
    private val viewModel: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops one entry, so the user lands on whatever screen navigated here.
        DeleteAccountScreen(viewModel, onBack = { navController.popBackStack() })
    }
}
