/*
 * Shows where the device will be added: a heading followed by two label-value rows, one for the
 * pond and one for the cell position.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norvirix.yiyudevice.data.Pond

@Composable
internal fun ColumnScope.PondInfoSection(pond: Pond?, pondId: String, position: String) {
    Text("添加位置", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(12.dp))
    // Falls back to the raw pondId when pond is null, so the row still shows an identifier.
    InfoRow("鱼塘", pond?.name ?: pondId)
    Spacer(Modifier.height(8.dp))
    InfoRow("格位", position)
}
