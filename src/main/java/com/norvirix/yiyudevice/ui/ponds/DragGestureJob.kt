/*
 * Installs the long-press drag gesture for one grid cell and connects four handler objects to the
 * same shared Compose state. The start handler receives the cell bounds, the haptics and the three
 * drag states. Each move adds the pointer delta to dragPosition. Release finds the drop cell,
 * clears the state and may launch a device move, while cancel only clears the state. All handlers
 * share draggingCell, dragPosition and dragGrabOffset, so both the release path and the cancel
 * path must reset all three before the next gesture.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class DragGestureJob(
    private val index: Int,
    private val cellBounds: SnapshotStateMap<Int, Rect>,
    private val haptics: HapticFeedback,
    private val draggingCell: MutableState<Int?>,
    private val dragGrabOffset: MutableState<Offset>,
    private val dragPosition: MutableState<Offset?>,
    private val scope: CoroutineScope,
    private val pond: Pond,
    private val viewModel: AppViewModel,
    private val deployment: DeviceDeployment,
    private val isMovingDevice: MutableState<Boolean>,
) {
    /**
     * Meant to be called from a pointerInput block. It stays suspended while
     * detectDragGesturesAfterLongPress listens, so dragging starts only after a long press on this
     * cell.
     */
    suspend operator fun invoke(pointerInputScope: PointerInputScope) {
        // onDragEnd and onDragCancel are exclusive within one gesture, so each drag finishes
        // through exactly one of the release or reset paths.
        pointerInputScope.detectDragGesturesAfterLongPress(
                    onDragStart = DragStartHandler(
                        index = index,
                        cellBounds = cellBounds,
                        haptics = haptics,
                        draggingCell = draggingCell,
                        dragGrabOffset = dragGrabOffset,
                        dragPosition = dragPosition,
                    ),
                    onDragEnd = DragReleaseAction(
                        index = index,
                        scope = scope,
                        dragPosition = dragPosition,
                        cellBounds = cellBounds,
                        pond = pond,
                        draggingCell = draggingCell,
                        dragGrabOffset = dragGrabOffset,
                        viewModel = viewModel,
                        deployment = deployment,
                        isMovingDevice = isMovingDevice,
                    ),
                    onDragCancel = DragResetAction(
                        draggingCell = draggingCell,
                        dragPosition = dragPosition,
                        dragGrabOffset = dragGrabOffset,
                    ),
                    onDrag = DragMoveAction(
                        cellBounds = cellBounds,
                        index = index,
                        dragPosition = dragPosition,
                    )
                )
    }
}
