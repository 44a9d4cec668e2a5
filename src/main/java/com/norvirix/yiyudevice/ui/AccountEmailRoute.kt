/*
 * Binds the email editing destination to its screen, passing the shared view model and a back
 * action that pops the stack.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.account.AccountEmailScreen

// 账户邮箱编辑。
internal class AccountEmailRoute(
    private val model: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per controller, so recomposition hands the screen the same lambda instance.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        AccountEmailScreen(model, onBack = onBack)
    }
}
