/*
 * Renders a labelled toggle row whose switch reads and writes a MutableState owned by the caller,
 * so toggling updates the parent's state and triggers recomposition there.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * The ColumnScope receiver means this row can only be placed inside a Column.
 */
@Composable
internal fun ColumnScope.EnabledSwitchRow(enabled: MutableState<Boolean>) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the label all the width the switch leaves, pushing the switch to the
        // row's end.
        Text(
            text = "启用定时任务",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        Switch(checked = enabled.value, onCheckedChange = { enabled.value = it })
    }
}
