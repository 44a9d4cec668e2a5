package com.norvirix.yiyudevice.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.theme.AppColors

/** A small rounded label; alert tints it with the danger colour. */
@Composable
fun StatusPill(text: String, alert: Boolean = false) {
    val color = if (alert) AppColors.Danger else AppColors.DarkGreen
    Text(
        text,
        modifier = Modifier
            .background(if (alert) color.copy(alpha = 0.12f) else AppColors.Mint, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}
