/*
 * Shared building blocks: error text in the theme's error colour, a card that forwards to
 * SectionCard, a mint pill badge, and a fixed-height filled button that shows a spinner in place
 * of its label while loading.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.common.SectionCard
import com.norvirix.yiyudevice.ui.theme.AppColors

@Composable
internal fun ErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun YiyuCard(content: @Composable ColumnScope.() -> Unit) = SectionCard(content = content)

@Composable
internal fun CompactBadge(text: String) {
    // RoundedCornerShape(50) means fifty percent, so the pill's ends are fully round at any text
    // length. The padding comes after the background, so the padding sits inside the mint area.
    Text(
        text,
        modifier = Modifier
            .background(AppColors.Mint, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = AppColors.DarkGreen,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A filled button whose label gives way to a spinner while isLoading, as SaveButtonLabel does. */
@Composable
internal fun PrimaryButton(text: String, isLoading: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Disabled while loading, so a second tap cannot start the action again. The fixed 48 dp
    // height keeps the button from resizing when the spinner replaces the text.
    Button(onClick = onClick, enabled = !isLoading, modifier = modifier.height(48.dp)) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.Bold)
        }
    }
}
