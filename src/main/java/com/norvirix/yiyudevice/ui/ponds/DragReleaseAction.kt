/*
 * Handles the end of a cell drag. It finds the cell the finger was released over, clears the
 * shared drag state, and starts a background move of the device when the drop cell differs from
 * the starting cell. hitTestCell can be used by any caller that needs the cell under a position.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.norvirix.yiyudevice.data.DeviceDeployment
import com.norvirix.yiyudevice.data.Pond
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DragReleaseAction(
    private val index: Int,
    private val scope: CoroutineScope,
    private val dragPosition: MutableState<Offset?>,
    private val cellBounds: SnapshotStateMap<Int, Rect>,
    private val pond: Pond,
    private val draggingCell: MutableState<Int?>,
    private val dragGrabOffset: MutableState<Offset>,
    private val viewModel: AppViewModel,
    private val deployment: DeviceDeployment,
    private val isMovingDevice: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                // 拖拽结束：根据手指当前位置命中检测目标格子。
                val target = hitTestCell(dragPosition.value, cellBounds, pond.cellCount)
                // The target was already read from dragPosition, which is nulled here. Clearing
                // the state before launching makes the grid stop showing the drag even while the
                // move is still running.
                draggingCell.value = null
                dragPosition.value = null
                dragGrabOffset.value = Offset.Zero
                // A null target does nothing; it results when the release is outside every valid
                // cell or no position was recorded. A drop onto the starting cell also does
                // nothing.
                if (target != null && target != index) {
                    // The move suspends, so it runs in the supplied scope instead of inside this
                    // synchronous callback.
                    scope.launch {
                        MoveDeviceCellJob(
                            viewModel = viewModel,
                            deployment = deployment,
                            target = target,
                            isMovingDevice = isMovingDevice,
                        ).invoke()
                    }
                }
    }
}

/**
 * The cell under a drag position, also used for the drop-target border while dragging.
 */
internal fun hitTestCell(pos: Offset?, cellBounds: Map<Int, Rect>, cellCount: Int): Int? =
    if (pos != null) {
        // Returns the first entry whose index lies in 0 until cellCount and whose rect contains
        // the point. For example, with cellCount 4 a leftover bounds entry for cell 6 is never
        // chosen. Overlapping rects are resolved by the map's iteration order.
        cellBounds.entries.firstOrNull { (cell, rect) ->
            cell in 0 until cellCount && rect.contains(pos)
        }?.key
    } else null
