/*
 * Builds one row of a device grid in a lazy list. Each entry in items is a prebuilt row of
 * deployments. invoke lays them out as equally weighted CompactDeviceCards, with each pond name
 * looked up in pondById and each status read from the current UI state. The open callbacks are
 * remembered per deployment.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel

// Lazy-list item content: one row of device cards, padded with a spacer when the row is short.
class PondsDeviceRowItem(
    val items: List<List<DeviceDeployment>>,
    val columns: Int,
    val pondById: Map<String, Pond>,
    val onOpenDevice: (DeviceDeployment) -> Unit,
    val state: State<AppViewModel.UiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { dep ->
                val pond = pondById[dep.pondId]
                CompactDeviceCard(
                    device = dep,
                    pondName = pond?.name ?: dep.pondId,
                    status = state.value.statuses[dep.deviceId],
                    isScheduling = dep.scheduleEnabled == 1,
                    onClick = remember(onOpenDevice, dep) {
                        OpenDeviceAction(onOpenDevice, dep)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            // A short row gets a single spacer with one share of the width, whatever the number of
            // missing cells. For example, with columns 3 and one card, the card and the spacer
            // split the width 1:1, so the card fills half the row rather than a third.
            if (row.size < columns) Spacer(Modifier.weight(1f))
        }
    }
}
