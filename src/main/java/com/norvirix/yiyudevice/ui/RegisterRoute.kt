/*
 * Binds the registration destination to its screen, passing the shared view model and a back
 * action that pops this entry.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.account.RegisterScreen

// 注册页。
internal class RegisterRoute(
    private val model: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembering the lambda keeps its identity stable, so recomposition does not pass the
        // screen a new callback.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        RegisterScreen(model, onBack = onBack)
    }
}
