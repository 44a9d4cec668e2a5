/*
 * Clears all three pieces of shared drag state, which returns the grid to its not-dragging state
 * when a drag is cancelled. The grab offset goes back to Offset.Zero because that state cannot
 * hold null.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragResetAction(
    private val draggingCell: MutableState<Int?>,
    private val dragPosition: MutableState<Offset?>,
    private val dragGrabOffset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
                draggingCell.value = null
                dragPosition.value = null
                dragGrabOffset.value = Offset.Zero
    }
}
