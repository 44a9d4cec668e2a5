package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DragHitTestTest {
    // Two 100×100 cells side by side, and a stale rect of cell 9 left over from a pond with more rows.
    private val bounds = mapOf(
        0 to Rect(0f, 0f, 100f, 100f),
        1 to Rect(110f, 0f, 210f, 100f),
        9 to Rect(0f, 200f, 100f, 300f),
    )

    @Test
    fun dropTargetIsTheCellUnderThePointerWithinThePond() {
        assertEquals(1, hitTestCell(Offset(150f, 50f), bounds, cellCount = 9))
        assertEquals(0, hitTestCell(Offset(20f, 80f), bounds, cellCount = 9))
        assertNull(hitTestCell(Offset(105f, 50f), bounds, cellCount = 9)) // the gap between cells
        assertNull(hitTestCell(Offset(50f, 250f), bounds, cellCount = 9)) // outside the pond's cells
        assertEquals(9, hitTestCell(Offset(50f, 250f), bounds, cellCount = 12))
        assertNull(hitTestCell(null, bounds, cellCount = 9))
    }
}
