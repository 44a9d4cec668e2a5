/*
 * Builds the scrollable body of the ponds screen from state its caller passes in, and shows either
 * a device grid or a pond list. An expired-status notice can appear first, and the header always
 * comes next. The header gets the same showAllDevices state that picks the branch below it.
 * Because uiState and showAllDevices are read here, a change to either rebuilds the list.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

internal class PondsScreenBoxContent(
    private val uiState: State<AppViewModel.UiState>,
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel,
    private val visibleDeployments: List<DeviceDeployment>,
    private val visibleDevices: List<DeviceDeployment>,
    private val pondById: Map<String, Pond>,
    private val onOpenDevice: (DeviceDeployment) -> Unit,
    private val visiblePonds: List<Pond>,
    private val onOpenPond: (Pond) -> Unit,
    private val showFarmMenu: MutableState<Boolean>,
    private val showFarmManage: MutableState<Boolean>,
    private val deviceQuery: MutableState<String>,
    private val deviceFilter: MutableState<DeviceListFilter>,
    private val showAllDevices: MutableState<Boolean>,
    private val renameText: MutableState<String>,
    private val renamingPond: MutableState<Pond?>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope,) {
            // Below 360 dp of available width the grid drops to one column. For example, a 340 dp
            // box gives one column and a 400 dp box gives two.
            val compactPondGrid = boxScope.maxWidth < 360.dp
            val pondColumns = if (compactPondGrid) 1 else 2
            // This is the width cap for the switcher text, 64 dp less than the box. For example, a
            // 400 dp box leaves 336 dp, and 32 dp of the difference is the list's own side
            // padding.
            val contentWidth = boxScope.maxWidth - 64.dp
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
                contentPadding = PaddingValues(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The notice appears only while the status snapshot is flagged as expired, and it
                // then pushes the header down by one item.
                if (uiState.value.isStatusSnapshotExpired) {
                    item {
                        PondsScreenStatusNoticeItem(
                            scope = scope,
                            viewModel = viewModel,
                        )
                    }
                }
                item {
                    PondsHeaderItem(
                        showFarmMenu = showFarmMenu,
                        switcherMaxTextWidth = contentWidth,
                        uiState = uiState,
                        viewModel = viewModel,
                        showFarmManage = showFarmManage,
                        scope = scope,
                        deviceQuery = deviceQuery,
                        deviceFilter = deviceFilter,
                        showAllDevices = showAllDevices,
                        visibleDeployments = visibleDeployments,
                    )(this)
                }
                // Device mode renders visibleDevices. Pond mode renders visiblePonds followed by a
                // trailing add item.
                if (showAllDevices.value) {
                    // When the list is empty the placeholder is added, and chunked then yields no
                    // rows, so only the placeholder follows the header.
                    if (visibleDevices.isEmpty()) {
                        item {
                            EmptyStateContent(visibleDeployments)(this)
                        }
                    }
                    // This groups devices into rows of pondColumns. With two columns, five devices
                    // become rows of 2, 2 and 1.
                    val deviceGrid = visibleDevices.chunked(pondColumns)
                    // Each row is keyed by its first device's id, so keys stay distinct as long as
                    // device ids in the list are unique.
                    items(
                        count = deviceGrid.size,
                        key = { index -> deviceGrid[index].first().deviceId },
                    ) { index ->
                        PondsDeviceRowItem(
                            items = deviceGrid,
                            columns = pondColumns,
                            pondById = pondById,
                            onOpenDevice = onOpenDevice,
                            state = uiState,
                        )(this, index)
                    }
                } else {
                    // Pond cards are keyed by pond id and receive the full list together with
                    // their own index.
                    items(
                        count = visiblePonds.size,
                        key = { index -> visiblePonds[index].id },
                    ) { index ->
                        PondCardItem(
                            items = visiblePonds,
                            onOpenPond = onOpenPond,
                            state = uiState,
                            renameText = renameText,
                            renamingPond = renamingPond,
                        )(this, index)
                    }
                    // The add-pond entry sits after the last card and is absent in device mode.
                    item {
                        AddPondItem(
                            scope = scope,
                            viewModel = viewModel,
                            state = uiState,
                        )(this)
                    }
                }
            }
    }
}
