/*
 * Renders the legal screen for a title and URL carried as arguments on the back-stack entry, with
 * a back action that pops the stack.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.norvirix.yiyudevice.ui.account.LegalScreen

internal class LegalDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Both arguments fall back to an empty string when the bundle or key is absent, so
        // LegalScreen always receives non-null values.
        val title = entry.arguments?.getString("title").orEmpty()
        val url = entry.arguments?.getString("url").orEmpty()
        LegalScreen(
            title = title,
            url = url,
            onBack = { navController.popBackStack() },
        )
    }
}
