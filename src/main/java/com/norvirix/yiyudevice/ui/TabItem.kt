/*
 * Describes one tab by its route string, label text and vector icon.
 */
package com.norvirix.yiyudevice.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabItem(val route: String, val label: String, val icon: ImageVector)
