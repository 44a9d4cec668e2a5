/*
 * The shared card container and divider. SectionCard wraps its content in a full-width rounded
 * Surface, with an optional header row of icon and title above it. The content runs in a
 * ColumnScope, so callers stack children vertically. CardDivider is a thin line in the outline
 * colour at reduced opacity, for separating rows inside a card.
 */
package com.norvirix.yiyudevice.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.theme.AppColors

/** The rounded card every screen puts its content in, on the surface colour. */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    title: String? = null,
    icon: ImageVector? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is applied after the caller's modifier, so every card spans the available width
    // whatever modifier is passed.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(contentPadding)) {
            // The header is drawn only when a title is given. An icon passed without a title is
            // not drawn at all.
            if (title != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (icon != null) {
                        // The icon is decorative and gets no content description, because the
                        // title beside it names the section.
                        Icon(icon, contentDescription = null, tint = AppColors.Accent, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                }
                // The 12dp gap appears only with a header, so an untitled card's content starts
                // right at the padding edge.
                Spacer(Modifier.height(12.dp))
            }
            content()
        }
    }
}

@Composable
fun CardDivider(modifier: Modifier = Modifier) {
    // The 0.6 alpha makes the divider lighter than the theme's plain outlineVariant colour.
    HorizontalDivider(modifier, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
}
