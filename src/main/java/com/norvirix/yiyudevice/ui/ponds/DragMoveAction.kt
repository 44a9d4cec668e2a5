/*
 * Tracks the finger position during a drag by adding each pointer delta to the shared dragPosition
 * state.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragMoveAction(
    private val cellBounds: SnapshotStateMap<Int, Rect>,
    private val index: Int,
    private val dragPosition: MutableState<Offset?>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
                // Consuming the change keeps parent scrollables from also reacting to this drag
                // movement.
                change.consume()
                // 累积当前位置：首个增量相对于最后已知位置（格子中心）累加。
                val current = dragPosition.value ?: cellBounds[index]?.center ?: Offset.Zero
                // Example: for a cell centred at (100, 100), a first delta of (5, -3) gives (105,
                // 97), and later deltas are added to that stored value.
                dragPosition.value = current + dragAmount
    }
}
