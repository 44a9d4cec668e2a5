package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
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
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppUiState
import com.norvirix.yiyudevice.ui.AppViewModel
import com.norvirix.yiyudevice.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the shared drag state. draggingCell, dragPosition and isMovingDevice are set together on
 * drag start and cleared together on drag end or cancel.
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
    private val onDeploy: (Pond, Int) -> Unit,
    private val stateDelegate: State<AppUiState>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // items maps the grid index to a cell number. A missing entry in cells means the cell is
        // empty.
        val cell = items[index]
        val deployed = cells[cell]
        // The dragged source is dimmed to 0.2 alpha, and the hovered target gets an accent border
        // unless it is the source itself.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coords ->
                    cellBounds[cell] = coords.boundsInWindow()
                }
                .then(
                    // Occupied cells can be dragged to another cell after a long press
                    if (deployed != null && !isMovingDevice.value) {
                        // Keyed on the cell and device id, so the detector restarts when a
                        // different device lands in this cell and never acts on a stale
                        // deployment. No cell gets a detector while a move is in progress, so a
                        // second drag cannot start.
                        Modifier.pointerInput(cell, deployed.deviceId) {
                            // The start offset is relative to the cell. Adding the cell's window
                            // top-left puts dragPosition in the same window coordinates as
                            // cellBounds. If the cell has not been measured yet, the drag state is
                            // left untouched.
                            detectDragGesturesAfterLongPress(
                                onDragStart = { offset ->
                                    val bounds = cellBounds[cell] ?: return@detectDragGesturesAfterLongPress
                                    draggingCell.value = cell
                                    dragGrabOffset.value = offset
                                    dragPosition.value = bounds.topLeft + offset
                                    isMovingDevice.value = true
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                },
                                onDrag = { change, _ ->
                                    change.consume()
                                    dragPosition.value = change.position
                                },
                                onDragEnd = {
                                    val target = hitTestCell(
                                        screenPosition = dragPosition.value,
                                        cellBounds = cellBounds,
                                        excludeCell = cell
                                    )
                                    if (target != null) {
                                        // The drag state below is cleared at once, without waiting
                                        // for the move to finish. The view model decides whether
                                        // the move is allowed.
                                        coroutineScope.launch {
                                            val moved = viewModel.moveDeviceCell(deployed, target)
                                            // Haptic feedback is given only when the view model
                                            // reports the move succeeded.
                                            if (moved) {
                                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                            }
                                        }
                                    }
                                    draggingCell.value = null
                                    dragPosition.value = null
                                    isMovingDevice.value = false
                                },
                                onDragCancel = {
                                    draggingCell.value = null
                                    dragPosition.value = null
                                    isMovingDevice.value = false
                                }
                            )
                        }
                    } else Modifier
                )
                .then(if (dropTargetCell == cell && draggingCell.value != cell) Modifier.border(2.dp, AppColors.Accent, RoundedCornerShape(18.dp)) else Modifier)
                .alpha(if (draggingCell.value == cell) 0.2f else 1f)
        ) {
            if (deployed != null) {
                // The status is null until one has been received for this device.
                val status = stateDelegate.value.statuses[deployed.deviceId]
                DeviceCell(deployed, status, onClick = { onOpenDevice(deployed) })
            } else {
                // Adding is disabled during a move, so a drag cannot also open deployment.
                AddCell(isEnabled = !isMovingDevice.value, onClick = { onDeploy(pond, cell) })
            }
        }
    }
}
