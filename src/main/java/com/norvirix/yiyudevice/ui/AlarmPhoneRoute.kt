/*
 * Binds the alarm phone editing destination to its screen, passing the shared view model and a
 * back action that pops the stack.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norvirix.yiyudevice.ui.account.AlarmPhoneScreen

// 告警电话编辑。
internal class AlarmPhoneRoute(
    private val model: AppViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack returns a Boolean that is dropped, so the explicitly typed () -> Unit
        // lambda fits the screen's parameter.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        AlarmPhoneScreen(model, onBack = onBack)
    }
}
