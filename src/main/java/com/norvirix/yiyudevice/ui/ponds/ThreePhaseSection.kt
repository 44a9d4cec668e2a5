/*
 * Shows a heading and three equal-width slots for the per-phase currents from a DeviceStatus,
 * passing ia, ib and ic to PhaseValue in that order. A null status passes null for every phase.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.data.DeviceStatus

@Composable
internal fun ColumnScope.ThreePhaseSection(status: DeviceStatus?) {
    Text("三相电流", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    Spacer(modifier = Modifier.height(15.dp))
    // Each child has weight(1f), so the three slots share the width left after the two 10.dp gaps
    // equally. Alignment.Top keeps their tops level if one slot is taller than the others.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        PhaseValue("A相", status?.ia, Modifier.weight(1f))
        PhaseValue("B相", status?.ib, Modifier.weight(1f))
        PhaseValue("C相", status?.ic, Modifier.weight(1f))
    }
}
