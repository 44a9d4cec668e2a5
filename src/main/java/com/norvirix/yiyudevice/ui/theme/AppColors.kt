/*
 * Holds the app's fixed brand colours as opaque ARGB constants. The Material colour schemes in
 * Theme.kt draw their brand roles from them.
 */
package com.norvirix.yiyudevice.ui.theme

import androidx.compose.ui.graphics.Color

// 品牌语义色
object AppColors {
    val Accent = Color(0xFF0D8573)          // 主色
    val DarkGreen = Color(0xFF0A4038)
    val Mint = Color(0xFFDBF5ED)
    val Warning = Color(0xFFF57C00)
    val Danger = Color(0xFFD32F2F)          // 错误 / 异常
    val GroupedBackground = Color(0xFFF2F7F5)
    val CardSurface = Color(0xFFFFFFFF)
    val CardSurfaceDark = Color(0xFF1B1F1E)
}
