/*
 * Layout helpers for list pages. EmptyState is a centred column of icon, title and body, with an
 * optional action, for when there is nothing to list. PageHeader is a row with a title and
 * subtitle on the left and an action at the end. Both take their colours from AppColors and
 * MaterialTheme.
 */
package com.norvirix.yiyudevice.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.theme.AppColors

/** A centred icon, title and body for an empty list, with an optional action below. */
@Composable
fun EmptyState(
    title: String,
    body: String,
    icon: ImageVector = Icons.Filled.Inbox,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    // The 24dp padding comes after the caller's modifier, so any size or background the caller
    // sets lies outside this inset.
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so it has a null content description and the title and body
        // carry the meaning.
        Icon(icon, contentDescription = null, tint = AppColors.Accent, modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(
            body,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // The spacer is added only with an action, so a state without one has no empty gap at the
        // bottom.
        if (action != null) {
            Spacer(Modifier.height(16.dp))
            action()
        }
    }
}

/** A page title with a subtitle and an action at the end. */
@Composable
fun PageHeader(title: String, subtitle: String, action: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the action leaves, which pushes the
        // action to the end. Long titles wrap rather than pushing the action off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = AppColors.DarkGreen)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The default is an empty lambda that emits nothing, so a header without an action is just
        // the two texts.
        action()
    }
}
