/*
 * Renders one slot of a pond's device grid, showing either the deployed device or an add button.
 * items maps a grid index to a cell number, and cells maps cell numbers to their deployments.
 * Every slot reports its bounds into cellBounds, which the drag handling uses to find drop
 * targets. Occupied slots get a drag handler, and the shared drag and move state fades the source
 * slot and outlines the target.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the shared drag state. DragGestureJob sets draggingCell and dragPosition for the drag, and
 * isMovingDevice only while the move it starts on release runs.
 */
internal class PondCellItemContent(
    private val items: List<Int>,
    private val cells: Map<Int, DeviceDeployment>,
    private val cellBounds: SnapshotStateMap<Int, Rect>,
    private val haptics: HapticFeedback,
    private val pond: Pond,
    private val coroutineScope: CoroutineScope,
    private val viewModel: AppViewModel,
    private val dropTargetCell: Int?,
    private val isMovingDevice: MutableState<Boolean>,
    private val draggingCell: MutableState<Int?>,
    private val dragGrabOffset: MutableState<Offset>,
    private val dragPosition: MutableState<Offset?>,
    private val onOpenDevice: (DeviceDeployment) -> Unit,
    private val onDeploy: (String, Int) -> Unit,
    private val uiState: State<AppViewModel.UiState>
) {
    /**
     * Called once per grid item: index is the grid position, turned through items into the cell
     * number that keys cells, cellBounds and the drag state.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val cell = items[index]
        val deployed = cells[cell]
        // The accent border marks the drop target only when it is not the cell being dragged, and
        // the dragged cell fades to 20% opacity.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned(CellBoundsReporter(cellBounds, cell))
                .then(
                    // Occupied cells can be dragged to another cell after a long press
                    if (deployed != null && !isMovingDevice.value) {
                        // pointerInput restarts its handler when cell or deviceId change, so a
                        // drag always works on the current deployment; while a move runs, the
                        // handler is left out and no new drag can start.
                        Modifier.pointerInput(cell, deployed.deviceId) {
                            DragGestureJob(cell, cellBounds, haptics, draggingCell, dragGrabOffset, dragPosition, coroutineScope, pond, viewModel, deployed, isMovingDevice)(this)
                        }
                    } else Modifier
                )
                .then(if (dropTargetCell == cell && draggingCell.value != cell) Modifier.border(2.dp, AppColors.Accent, RoundedCornerShape(18.dp)) else Modifier)
                .alpha(if (draggingCell.value == cell) 0.2f else 1f)
        ) {
            if (deployed != null) {
                // Status is looked up by device id in the current UI state and may be null when
                // that device has no entry.
                val status = uiState.value.statuses[deployed.deviceId]
                DeviceCell(deployed, status, onClick = { onOpenDevice(deployed) })
            } else {
                // Empty cells open deployment for this pond and cell, and the button is turned off
                // while a device move is running.
                AddCell(isEnabled = !isMovingDevice.value, onClick = DeployAction(onDeploy, pond, cell))
            }
        }
    }
}
