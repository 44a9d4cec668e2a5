/*
 * Binds the login destination to its screen, passing the shared view model and a back action that
 * pops this entry.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.account.LoginScreen

// 登录页。
internal class LoginRoute(
    private val model: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController, so the lambda survives recomposition unless the controller
        // changes.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        LoginScreen(model, onBack = onBack)
    }
}
