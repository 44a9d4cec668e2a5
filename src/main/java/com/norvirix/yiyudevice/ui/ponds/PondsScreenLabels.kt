/*
 * Small composables for the labels in the ponds header: one-line texts for its buttons and search
 * field, a filter-tab label styled by selection, and an add icon with text for the new-farm
 * button.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.ui.theme.AppColors

// Labels of the ponds header's buttons, search field and filter tabs.
@Composable
internal fun PondsScreenButtonLabel(text: String) {
    // maxLines = 1 stops a long label from wrapping and making the button taller.
    Text(text, maxLines = 1)
}

@Composable
internal fun PondsScreenOutlinedButtonLabel(text: String) {
    Text(text, maxLines = 1)
}

internal val DeviceQueryFieldLabel: @Composable () -> Unit = { Text("搜索设备号、名称或鱼塘") }

@Composable
internal fun FilterButtonLabel(filter: DeviceListFilter, selected: Boolean) {
    // The selected tab is dark green and semibold; the other tabs use the muted surface colour at
    // normal weight.
    Text(
        filter.title,
        color = if (selected) AppColors.DarkGreen else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/** Content of the farm manager's new-farm button (NewFarmButton). */
@Composable
internal fun NewFarmButtonLabel() {
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    // No content description is set because the text beside the icon already names the action.
    Icon(Icons.Filled.Add, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("新建养殖场", color = color, style = MaterialTheme.typography.labelLarge)
}
