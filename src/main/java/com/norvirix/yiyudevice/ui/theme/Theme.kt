/*
 * Builds fixed light and dark Material 3 colour schemes and wraps composable content in one of
 * them, chosen by the system dark-mode setting.
 */
package com.norvirix.yiyudevice.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep the lightColorScheme defaults, so only these slots carry brand colours.
 */
private val LightScheme: ColorScheme = lightColorScheme(
    primary = AppColors.Accent,
    onPrimary = Color.White,
    primaryContainer = AppColors.Mint,
    onPrimaryContainer = AppColors.DarkGreen,
    secondary = AppColors.DarkGreen,
    onSecondary = Color.White,
    background = AppColors.GroupedBackground,
    onBackground = Color(0xFF1A1C1B),
    surface = AppColors.CardSurface,
    onSurface = Color(0xFF1A1C1B),
    surfaceVariant = Color(0xFFE7EFEC),
    onSurfaceVariant = Color(0xFF4A5855),
    error = AppColors.Danger,
)

/**
 * Uses its own lighter primary instead of AppColors.Accent; roles left out, such as onSecondary,
 * take darkColorScheme defaults.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF6FD8C2),
    onPrimary = Color(0xFF00382E),
    primaryContainer = Color(0xFF005143),
    onPrimaryContainer = Color(0xFF8CF5DD),
    secondary = Color(0xFFB3CCC5),
    background = Color(0xFF111413),
    surface = AppColors.CardSurfaceDark,
    onSurface = Color(0xFFE1E3E1),
    surfaceVariant = Color(0xFF3F4946),
    onSurfaceVariant = Color(0xFFBFC9C5),
    error = Color(0xFFFFB4AB),
)

@Composable
fun YiYuTheme(content: @Composable () -> Unit) {
    // The scheme is picked anew on each composition from the system setting, with no override
    // parameter.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkScheme else LightScheme,
        content = content,
    )
}
