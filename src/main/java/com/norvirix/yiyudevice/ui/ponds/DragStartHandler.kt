/*
 * Starts a drag for one cell. It marks that cell as dragging, stores the grab point inside the
 * cell, sets the first drag position in root coordinates and plays long-press haptic feedback.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class DragStartHandler(
    private val index: Int,
    private val cellBounds: SnapshotStateMap<Int, Rect>,
    private val haptics: HapticFeedback,
    private val draggingCell: MutableState<Int?>,
    private val dragGrabOffset: MutableState<Offset>,
    private val dragPosition: MutableState<Offset?>,
) : (Offset) -> Unit {
    override fun invoke(grabOffset: Offset) {
        draggingCell.value = index
        dragGrabOffset.value = grabOffset
        // The grab offset is added to the cell's recorded top-left. For example, (100, 200) + (10,
        // 5) gives (110, 205). If no bounds have been recorded yet, the position is null.
        val start = cellBounds[index]?.let { it.topLeft + grabOffset }
        dragPosition.value = start
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}
